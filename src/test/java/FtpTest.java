/*
 * Drives the Ftp class directly against the FTP stubs from Entorno, with no NetOffice process, so
 * the Vars fields it reads are set by hand. One session, run in active and in passive mode,
 * uploads two files from tmp/pendiente, then lists, downloads and deletes one of them. A separate
 * test parses file sizes from Unix, Windows and AS400 listing lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import FTPClient.Ftp;
import Variables.Vars;

public class FtpTest extends ConEntorno {

	@Before
	public void arranca() throws Exception {
		e = new Entorno(carpeta.getRoot()).conFtp();
		Vars.ftpIp = "127.0.0.1";
		Vars.user = "usr";
		Vars.pass = "pass";
		Vars.ftpPath = "envios/";
		// Trailing slash kept, as Entorno also writes tmpDire with one.
		Vars.tmpDire = e.tmp.getAbsolutePath() + "/";
	}

	@Test
	public void sesionActiva() throws Exception {
		sesion(true);
	}

	@Test
	public void sesionPasiva() throws Exception {
		sesion(false);
	}

	void sesion(boolean activa) throws Exception {
		Vars.activa = activa;
		// Uploads are read from tmp/pendiente; the contents are plain text, not real zip data.
		Entorno.escribe(new File(e.tmp, "pendiente/ventas_0001.txt.zip"), "ventas del dia\n");
		Entorno.escribe(new File(e.tmp, "pendiente/caja_0002.txt.zip"), "caja\n");
		Ftp f = new Ftp(null, "127.0.0.1");
		assertTrue(f.conecta());
		f.cd();
		// 226 is the standard FTP reply for a completed data transfer.
		assertEquals(226, f.putFile("ventas_0001.txt.zip"));
		assertEquals(226, f.putFile("caja_0002.txt.zip"));
		// The filter "0001" leaves caja_0002 out of the list.
		assertEquals(Arrays.asList("ventas_0001.txt.zip"), f.list("0001"));
		// "ventas del dia\n" is 15 bytes, the size taken from the full listing line.
		assertEquals("15", f.tamanos.get(0));
		assertEquals(226, f.getFile("ventas_0001.txt.zip"));
		assertEquals("ventas del dia\n", Entorno.lee(new File(e.tmp, "ventas_0001.txt.zip")));
		// 250 is the standard FTP reply for a completed file action.
		assertEquals(250, f.borra("ventas_0001.txt.zip"));
		f.desconecta();
		assertFalse(new File(e.ftp("usr", "envios"), "ventas_0001.txt.zip").exists());
		assertTrue(new File(e.ftp("usr", "envios"), "caja_0002.txt.zip").exists());
	}

	@Test
	public void tamanosDeLosListados() {
		Ftp f = new Ftp(null, "127.0.0.1");
		assertEquals("1234", f.getSize("-rw-r--r--   1 usr  grupo     1234 Dec 17 22:00 ventas_0001.txt.zip"));
		assertEquals("2048", f.getSizeWindows("12-17-26  10:30PM      2048 ventas_0001.txt.zip"));
		assertEquals("4096", f.getSizeAS400("QPGMR      4096 17/12/26 22:00:00 *STMF ventas_0001.txt.zip"));
		// A member line with *MEM in the size column returns that text as the size.
		assertEquals("*MEM", f.getSizeAS400("QPGMR     *MEM                          VENTAS.FILE/VENTAS.MBR"));
	}
}
