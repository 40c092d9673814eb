/*
 * Checks the background tasks NetOffice schedules at startup: rotating the session log, calling
 * the auto_proc page, sending pending files automatically, and reporting its address through
 * ipFinder along with the ViewConta page. Most tests start the process and poll files or
 * estado/web.log until the expected result appears. The last one runs an IpFinder thread inside
 * the test JVM, with the Vars fields it reads set by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import Funciones.IpFinder;
import Variables.Vars;

/**
 * Las tareas que NetOffice programa al arrancar y su registro de sesión.
 */
public class TareasTest extends ConEntorno {

	@Test
	public void registroDeSesionCopiaElDelDiaAnterior() throws Exception {
		e = new Entorno(carpeta.getRoot(), "mantenerLog:S");
		// A date long past makes the stored session log count as belonging to an earlier day.
		Entorno.escribe(new File(e.carpeta, "hora_fin_ses.no"), "20000101");
		Entorno.escribe(new File(e.carpeta, "fin_ses.no"), "sesion anterior\n");
		e.arranca(false);
		//La comprobación de conexión del arranque copia el registro y empieza otro
		for (int i = 0; i < 50 && Entorno.lee(new File(e.carpeta, "fin_ses.no")).contains("sesion anterior"); i++)
			Thread.sleep(100);
		// Runs after rotation, so the new log must hold both the startup line and this command.
		Entorno.orden("conectar x x", false);
		String[] copias = new File(e.tmp, "log").list();
		assertEquals(1, copias.length);
		// Copy name: four digits, a capital and two lowercase letters, eight digits, then ".txt".
		assertTrue(copias[0], copias[0].matches("\\d{4}[A-Z][a-z]{2}\\d{8}\\.txt"));
		assertEquals("sesion anterior\n", Entorno.lee(new File(e.tmp, "log/" + copias[0])));
		String sesion = Entorno.lee(new File(e.carpeta, "fin_ses.no"));
		assertTrue(sesion.contains("PROGRAMA INICIADO") && sesion.contains("Comando: conectar"));
		// Rotation must not print a StringIndexOutOfBounds error.
		assertFalse(e.log().contains("StringIndexOutOfBounds"));
		// Afterwards hora_fin_ses.no holds today's date as yyyyMMdd.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), Entorno.lee(new File(e.carpeta, "hora_fin_ses.no")));
	}

	@Test
	public void autoProcLlamaALaPaginaDeTareas() throws Exception {
		e = new Entorno(carpeta.getRoot(), "autoProc:1").conWeb().arranca(false);
		// espera polls every 100 ms, up to 300 times, about 30 seconds.
		e.espera("Llamada correcta a la p");
		assertTrue(e.log().contains("AutoProc: *** Llamada correcta a la p"));
		// The expected URL ends with the newline web.log puts after each call, so extra parameters
		// would not match.
		assertTrue(Entorno.lee(new File(e.estado, "web.log")).contains("/ViewOffice/env_rec/auto/auto_proc.php?user=NetOffice\n"));
	}

	@Test
	public void autoSendEnviaLosPendientes() throws Exception {
		e = new Entorno(carpeta.getRoot(), "timeAutoSend:1").conFtp();
		Entorno.escribe(new File(e.tmp, "pendiente/ventas_0001.txt.zip"), "pendiente\n");
		e.arranca(false);
		// Polls up to 100 times at 100 ms, about 10 seconds, until tmp/pendiente is empty.
		for (int i = 0; i < 100 && new File(e.tmp, "pendiente").list().length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, new File(e.tmp, "pendiente").list().length);
		// The pending file reaches all three FTP users unchanged.
		assertEquals("pendiente\n", Entorno.lee(new File(e.ftp("usr", "envios"), "ventas_0001.txt.zip")));
		assertTrue(new File(e.ftp("user2", "envios"), "ventas_0001.txt.zip").exists());
		assertTrue(new File(e.ftp("user3", "envios"), "ventas_0001.txt.zip").exists());
	}

	@Test
	public void ipFinderActualizaLosDosServidoresYViewConta() throws Exception {
		// A second ipFinder server with its own port, and a restaurant name containing spaces and
		// an ampersand.
		e = new Entorno(carpeta.getRoot(), "ViewConta:S", "ipFinderDomain:tienda.local", "ipFinder2:127.0.0.5", "ipFinderPort2:81", "restaurante:Bar & Co").conWeb().arranca(false);
		String llamadas = esperaLlamadas(2);
		// "Bar & Co" is form-encoded as "Bar+%26+Co"; the first server gets port 80 and the
		// domain, the second port 81 and an empty domain.
		assertTrue(llamadas, llamadas.contains("/ViewOffice/ponip.php?ip=127.0.0.1&puerto=80&dominio=tienda.local&usuario=&empresa=0001&restaurante=0001&nombre=Bar+%26+Co&CodActivacion=\n"));
		assertTrue(llamadas, llamadas.contains("/ViewOffice/ponip.php?ip=127.0.0.5&puerto=81&dominio=&"));
	}

	@Test
	public void ipFinderSigueConElSecundarioSiFallaElPrincipal() throws Exception {
		// A port of "x" makes the first update fail; the second server must still be updated.
		e = new Entorno(carpeta.getRoot(), "ViewConta:S", "ipFinderPort:x", "ipFinder2:127.0.0.5").conWeb().arranca(false);
		String llamadas = esperaLlamadas(1);
		assertFalse(llamadas, llamadas.contains("ponip.php?ip=127.0.0.1"));
		assertTrue(llamadas, llamadas.contains("ponip.php?ip=127.0.0.5&puerto=80"));
		assertTrue(e.log().contains("Error al actualizar la IP con IpFinder en 127.0.0.1"));
	}

	@Test
	public void ipFinderDeUnHiloCodificaLosValoresYParaAlInterrumpirlo() throws Exception {
		e = new Entorno(carpeta.getRoot(), "puertoApache:80").conWeb();
		// Set in this JVM because IpFinder runs here, not in a NetOffice process.
		Vars.ipFinder = "127.0.0.1";
		Vars.nombre_user = "ana";
		Vars.codEmpresa = "0001";
		Vars.codRestaurante = "0001";
		Vars.restaurante = "Bar & Co";
		Vars.ViewConta = false;
		IpFinder hilo = new IpFinder(null);
		hilo.start();
		for (int i = 0; i < 50 && !Entorno.lee(new File(e.estado, "web.log")).contains("ponip"); i++)
			Thread.sleep(100);
		// This thread calls /ipFinder/ponip.php, and its values are form-encoded too.
		assertTrue(Entorno.lee(new File(e.estado, "web.log")).startsWith("/ipFinder/ponip.php?usuario=ana&empresa=0001&restaurante=0001&nombre=Bar+%26+Co&"));
		// After an interrupt the thread must end within 2 seconds.
		hilo.interrupt();
		hilo.join(2000);
		assertFalse(hilo.isAlive());
	}

	//Espera a que la aplicación web reciba n actualizaciones de ViewConta y devuelve sus llamadas
	String esperaLlamadas(int n) throws Exception {
		String llamadas = "";
		// Splitting gives one more piece than there are calls, so the loop stops once at least n
		// calls are logged, or after about 10 seconds.
		for (int i = 0; i < 100 && llamadas.split("act_view.php").length <= n; i++) {
			Thread.sleep(100);
			llamadas = Entorno.lee(new File(e.estado, "web.log"));
		}
		// Exactly n calls: for n = 2 that is 3 pieces, so an extra call also fails.
		assertEquals(n + 1, llamadas.split("act_view.php").length);
		return llamadas;
	}
}
