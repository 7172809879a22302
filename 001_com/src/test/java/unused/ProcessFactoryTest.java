/*
 * Runs one check step that throws on the message bad, then sends bad and good. It expects good on
 * the output queue, a loss count of one and nothing further.
 */
package unused;

import static org.junit.Assert.*;

import com.silverglobe.nexus.client.NexusClient;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ProcessFactory of unused, set up as 002_pf's Launcher sets up its own, on the local Redis.
 */
public class ProcessFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void failingStepIsCountedAndNothingEnqueued() throws Exception {
		NexusClient nc = new NexusClient("127.0.0.1", 6379);
		String q = "test." + UUID.randomUUID();
		File f = tmp.newFile("factory.xml");
		Files.writeString(f.toPath(), "<Factory><DataQueue><Ip>127.0.0.1</Ip><Port>6379</Port></DataQueue>"
				+ "<IO><InQueue>" + q + ".in</InQueue><OutQueue>" + q + ".out</OutQueue></IO></Factory>");
		File p = tmp.newFile("process.xml");
		Files.writeString(p.toPath(), "<Processes><Process><Name>check</Name><JarFilePath></JarFilePath>"
				+ "<ClassPath>com.jaltevex.pf.Steps</ClassPath><Method>check</Method>"
				+ "<Arguments>\"bad\"</Arguments></Process></Processes>");
		ProcessFactory factory = new ProcessFactory(f.getPath(), p.getPath());
		// Data queue, then processes, then start: the same order the other factory tests use.
		factory.initiateDQ();
		factory.initiateProcesses();
		factory.start();
		nc.enqueue(q + ".in", "bad".getBytes());
		nc.enqueue(q + ".in", "good".getBytes());
		assertEquals("good", new String(nc.dequeue(q + ".out", 10)));
		// Shuts down first, so the count is read with the factory stopped.
		factory.shutDown();
		assertEquals(1, factory.lost);
		// Waits one second to show the rejected message did not reach the output queue.
		assertNull(nc.dequeue(q + ".out", 1));
	}

}
