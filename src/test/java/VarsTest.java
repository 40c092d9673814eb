/*
 * Exercises Vars by pointing path.no in the working directory at a fresh JUnit temporary folder,
 * writing there a conf.no whose tmpDire is that folder's tmp subfolder, and only then constructing
 * Vars, which the tests expect to fill its static fields from those files. The four tests cover
 * renamed keys and port defaults, a malformed path.no, the bookkeeping of operations in progress,
 * and how the session log is kept or restarted depending on the stored day.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.HeadlessException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Variables.Vars;

/**
 * La configuración, las operaciones en curso y el registro de sesión de Vars. Las pruebas corren
 * en target/, donde Vars busca path.no.
 */
public class VarsTest {

	/**
	 * Each test gets a new root, so the files of one test are absent in the next; path.no lives
	 * outside it and is simply overwritten by every test.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	Vars configura(String conf) throws Exception {
		// The ruta value ends in "/" before the ";" terminator, so conf.no and fin_ses.no resolve
		// inside the temporary root.
		Entorno.escribe(new File("path.no").getAbsoluteFile(), "ruta:" + carpeta.getRoot().getAbsolutePath() + "/;");
		// Created before Vars is built; tmp/log beneath it is where the session test expects
		// rotated copies.
		new File(carpeta.getRoot(), "tmp").mkdir();
		Entorno.escribe(new File(carpeta.getRoot(), "conf.no"), "tmpDire:" + carpeta.getRoot().getAbsolutePath() + "/tmp;\n" + conf);
		return new Vars();
	}

	@Test
	public void leeLasClavesConOtroNombreYLosPuertosPorDefecto() throws Exception {
		// The empty serverPort, pingPort and puertoApache values are expected to fall back to
		// 20000, 65300 and 80.
		configura("myHostName:127.0.0.7;\nusr:ana;\ntimeIpFinder:7;\nusrExportacion:exporta;\nserverPort:;\npingPort:;\npuertoApache:;\n");
		assertEquals("ana", Vars.user);
		assertEquals("127.0.0.7", Vars.myIp);
		assertEquals("7", Vars.delayIpFinder);
		assertEquals("exporta", Vars.userExportacion);
		assertEquals("20000", Vars.serverPort);
		assertEquals("65300", Vars.pingPort);
		assertEquals("80", Vars.puertoApache);
		// tmpDire was written without a trailing slash and is expected back with one.
		assertEquals(carpeta.getRoot().getAbsolutePath() + "/tmp/", Vars.tmpDire);
	}

	@Test
	public void rechazaUnPathSinDosPuntos() throws Exception {
		Entorno.escribe(new File("path.no").getAbsoluteFile(), "sin separador;");
		try {
			// The test expects the rejection to surface as a HeadlessException, with the message
			// already added to vSec by then.
			new Vars();
			fail();
		} catch (HeadlessException e) {
			assertTrue(Vars.vSec.toString().contains("Configuracion fallida: El archivo tiene un formato no valido"));
		}
	}

	@Test
	public void operacionesEnCurso() throws Exception {
		Vars v = configura("");
		assertEquals(0, v.operacionEnCurso("enviar", "0001", 12));
		// A second call for the same operation and file returns the holder, 12, rather than 0.
		assertEquals(12, v.operacionEnCurso("enviar", "0001", 13));
		assertEquals(0, v.operacionEnCurso("enviar", "0002", 14));
		assertEquals(0, v.operacionEnCurso("recibir", "0001", 15));
		// 13 is passed although 12 holds the entry, so removal is expected to match only operation
		// and file; afterwards 16 gets 0 while 0002 still answers 14.
		v.finOperacion(13, "enviar", "0001");
		assertEquals(0, v.operacionEnCurso("enviar", "0001", 16));
		assertEquals(14, v.operacionEnCurso("enviar", "0002", 17));
	}

	@Test
	public void registroDeSesionSegunElDia() throws Exception {
		configura("mantenerLog:S;\n");
		File sesion = new File(carpeta.getRoot(), "fin_ses.no");
		File hora = new File(carpeta.getRoot(), "hora_fin_ses.no");
		File copias = new File(carpeta.getRoot(), "tmp/log");
		// Same yyyyMMdd form the test expects to find in hora_fin_ses.no after a restart.
		String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());

		//Mismo día: se añade
		Entorno.escribe(sesion, "antes\n");
		Entorno.escribe(hora, hoy);
		Vars.logSec("mismo dia");
		Vars.gravaSec(true, 0);
		assertTrue(Entorno.lee(sesion).startsWith("antes\n"));
		assertTrue(Entorno.lee(sesion).contains("mismo dia"));
		assertFalse(copias.exists());

		//Sin hora_fin_ses.no cuenta como el mismo día
		hora.delete();
		Vars.gravaSec(true, 0);
		assertTrue(Entorno.lee(sesion).startsWith("antes\n"));
		assertFalse(copias.exists());

		//Otro día: se guarda una copia y se empieza de nuevo
		Entorno.escribe(hora, "20000101");
		Vars.logSec("nuevo dia");
		Vars.gravaSec(true, 0);
		assertFalse(Entorno.lee(sesion).contains("antes"));
		assertTrue(Entorno.lee(sesion).contains("nuevo dia"));
		assertEquals(1, copias.list().length);
		assertTrue(Entorno.lee(new File(copias, copias.list()[0])).startsWith("antes\n"));
		assertEquals(hoy, Entorno.lee(hora));
	}
}
