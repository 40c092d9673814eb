import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * sincKreta y readKreta contra el sustituto del reloj en 127.0.0.1, con una dirección sin reloj
 * delante en KretaIP.
 */
public class KretaTest extends ConEntorno {

	@Test
	public void sincronizaYLeePorUdp() throws Exception {
		e = new Entorno(carpeta.getRoot(), "KretaPorIP:SU", "KretaIP:127.0.0.9,127.0.0.1").conWeb().conReloj();
		// One incidence per line; they must reach the stub in this order.
		Entorno.escribe(new File(e.tmp, "incidencias.kreta"), "INC1Enfermedad\nINC2Medico\n");
		e.arranca(false);
		Entorno.orden("sincKreta x x", false);
		String reloj = Entorno.lee(new File(e.estado, "kreta.txt"));
		// The stub writes its state to estado/kreta.txt; the clock value must begin with today's
		// date as yyMMdd.
		assertTrue(reloj, reloj.startsWith("puerto:0D00\nreloj:" + new SimpleDateFormat("yyMMdd").format(new Date())));
		assertTrue(reloj, reloj.contains("opciones:{01=01, 02=00, 03=00, 04=00, 05=00, 06=00, 07=01, 08=01, 0F=00, 10=00}\nincidencia:INC1Enfermedad\nincidencia:INC2Medico\n"));
		assertTrue(e.log().contains("Error en Kreta.Sync"));
		// Open sockets of the process are counted before readKreta, so the count afterwards must
		// match.
		int sockets = e.sockets();
		Entorno.orden("readKreta x x", false);
		// Only the three records confirmed through the web application reach fichajes.txt, and
		// none remain on the stub.
		assertEquals("00001 171226 0800 E\n00002 171226 0805 E\n00003 171226 1400 S\n", Entorno.lee(new File(e.estado, "fichajes.txt")));
		assertEquals(sockets, e.sockets());
		assertFalse(Entorno.lee(new File(e.estado, "kreta.txt")).contains("fichaje:"));
	}

	@Test
	public void sincronizaYLeePorTcp() throws Exception {
		e = new Entorno(carpeta.getRoot(), "KretaPorIP:S", "KretaIP:127.0.0.9,127.0.0.1").conWeb().conReloj().arranca(false);
		Entorno.orden("sincKreta x x", false);
		assertTrue(Entorno.lee(new File(e.estado, "kreta.txt")).contains("08=01, 0F=00, 10=00}"));
		assertTrue(e.log().contains("Imposible realizar la conexi"));
		Entorno.orden("readKreta x x", false);
		assertEquals(3, Entorno.lee(new File(e.estado, "fichajes.txt")).split("\n").length);
	}

	@Test
	public void dosRelojesRecibenCadaIncidenciaUnaVez() throws Exception {
		e = new Entorno(carpeta.getRoot(), "KretaPorIP:SU", "KretaIP:127.0.0.2,127.0.0.1").conReloj();
		File otro = new File(carpeta.getRoot(), "otro");
		otro.mkdir();
		RelojKreta segundo = new RelojKreta("127.0.0.2", 3001, new File(otro, "sin_fichajes"), otro).inicia();
		Entorno.escribe(new File(e.tmp, "incidencias.kreta"), "INC1Enfermedad\n");
		e.arranca(false);
		Entorno.orden("sincKreta x x", false);
		// Stopped before its state file is read.
		segundo.para();
		assertTrue(Entorno.lee(new File(otro, "kreta.txt")).endsWith("}\nincidencia:INC1Enfermedad\n"));
		// The first stub keeps its records after the incidence because no readKreta ran.
		assertTrue(Entorno.lee(new File(e.estado, "kreta.txt")).contains("}\nincidencia:INC1Enfermedad\nfichaje:"));
	}

	@Test
	public void sinAplicacionWebNoSeConfirmaNingunFichaje() throws Exception {
		e = new Entorno(carpeta.getRoot(), "KretaPorIP:SU").conReloj().arranca(false);
		Entorno.orden("readKreta x x", false);
		// Nothing is confirmed without the web application, so all three records stay; splitting
		// on "fichaje:" gives 4 pieces, hence the minus one.
		assertEquals(3, Entorno.lee(new File(e.estado, "kreta.txt")).split("fichaje:").length - 1);
		assertFalse(new File(e.estado, "fichajes.txt").exists());
	}
}
