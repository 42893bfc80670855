package valvadex.diagnosis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfDiagnosis;

public class DiagnosisAgentTest {
	@Test
	public void threadDumpGoesToAGzipFile() throws Exception {
		File dir = Files.createTempDirectory("diagnosis").toFile();
		ConfDiagnosis.diagnosis_dir = dir.getPath();
		ConfDiagnosis.diagnosis_interval = 1000;
		ConfDiagnosis.diagnosis_enabled = true;
		DiagnosisAgent.getInstasnce();
		Thread.sleep(2500);
		byte[] b = new GZIPInputStream(new FileInputStream(dir.listFiles()[0])).readAllBytes();
		assertTrue(new String(b).contains("ValvaDex thread dump"));
		ConfDiagnosis.diagnosis_enabled = false;
	}
}
