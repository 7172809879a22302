/*
 * Holds a list of jar files and builds one class loader over them, whose parent is the loader of
 * Container. Workers load their classes through this loader. initiate must therefore run before
 * Worker.initiate is called for any worker of this department.
 */
package com.jaltevex.pf.factory;

import com.jaltevex.pf.Container;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public final class Department {

    public String departmentID;
    public String[] jarFilePath;
    protected ClassLoader cl;

    public Department(String departmentID, String jarFilePath) {
        this.departmentID = departmentID;
        this.jarFilePath = Department.toJarArray(jarFilePath);
    }

    public void initiate(){
        // A URLClassLoader asks its parent first, so classes the parent can see win over classes
        // of the same name in the jars.
        cl = Department.constructClassLoader(Department.toURLArray(jarFilePath), Container.class.getClassLoader());
    }
    
    private static URL[] toURLArray(String[] jarFilePath) {
        URL[] urls = new URL[jarFilePath.length];
        for(int i=0; i<jarFilePath.length; i++){
            try { urls[i] = new File(jarFilePath[i]).toURI().toURL();
            } catch (MalformedURLException ex) {
                ex.printStackTrace(); i--;
            }
        }
        return urls;
    }

    /**
     * Uses the same quoted-item parsing as Command's argument list, but keeps only items ending in
     * ".jar", case-sensitive; the text "a.jar" "notes.txt" gives {a.jar}.
     */
    private static final String[] toJarArray(String s){
        ArrayList<String> as = new ArrayList<String>();
        for(int i=0; i<s.length(); i++){
            if(s.charAt(i)=='\"'){
                StringBuffer sb = new StringBuffer();
                i++;
                for(;;i++){
                    if(s.charAt(i)=='\\') sb.append(s.charAt(++i));
                    else if(s.charAt(i)=='\"') break;
                    else sb.append(s.charAt(i));
                }
                String jar = sb.toString();
                if(jar.endsWith(".jar")) as.add(jar);
            }
        }
        String[] output = new String[as.size()];
        for(int i=0; i<as.size(); i++) output[i]=as.get(i);
        return output;
    }
    
    private static final ClassLoader constructClassLoader(URL[] urls, ClassLoader parent){
        return new URLClassLoader(urls, parent);
    }

}
