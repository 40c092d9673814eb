/*
 * Starts NetOffice as its own process, then checks startup, the ping port, shutdown by command,
 * and the session record written when the process is ended by a signal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

public class ArranqueTest extends ConEntorno {

	@Test
	public void arrancaRespondeAlPingYSeApaga() throws Exception {
		e = new Entorno(carpeta.getRoot());
		// Status file left by an earlier run; startup must delete it.
		File viejo = new File(e.tmp, "estado_5.log");
		Entorno.escribe(viejo, "210:fin\n");
		e.arranca(false);
		// arranca stops waiting after 30 seconds without failing, so this assertion is what fails
		// a startup that never finishes.
		assertTrue(e.log().contains("PROGRAMA INICIADO CORRECTAMENTE"));
		assertFalse(viejo.exists());

		// Port 65300 sends "ViewOffice" and closes, which is why readAllBytes returns.
		Socket ping = Entorno.conecta(65300);
		InputStream in = ping.getInputStream();
		assertEquals("ViewOffice", new String(in.readAllBytes(), "UTF-8"));
		ping.close();

		Entorno.orden("apagar x x", false);
		assertEquals(0, e.netoffice.waitFor());
		assertTrue(Entorno.lee(new File(e.carpeta, "fin_ses.no")).contains("PROGRAMA DETENIDO CORRECTAMENTE"));
	}

	@Test
	public void alTerminarloGrabaElFinalDeLaSesion() throws Exception {
		e = new Entorno(carpeta.getRoot()).arranca(false);
		// destroy sends a normal termination signal, unlike the forced kill in para, so the
		// process still gets to write its end-of-session line.
		e.netoffice.destroy();
		e.netoffice.waitFor();
		assertTrue(Entorno.lee(new File(e.carpeta, "fin_ses.no")).contains("******** PROGRAMA DETENIDO ********"));
	}
}
