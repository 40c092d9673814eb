/*
 * Sends each command to port 20000 through Entorno.orden, with the web and FTP stubs running. The
 * result is the progress text from port 65301, a "--" line, then the direct reply. Checks cover
 * reply codes in that text, files left in the FTP folders under estado/ftp and in tmp, and the
 * page calls recorded in estado/web.log. comprime and descomprime build and read one-entry zip
 * files for the transfer tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Las órdenes que NetOffice atiende en serverPort, contra los sustitutos de stubs/.
 */
public class OrdenesTest extends ConEntorno {

	/**
	 * Ends with a slash, so file names are appended directly.
	 */
	static final String DATOS = System.getProperty("basedir") + "/stubs/datos/";


	@Test
	public void enviarSubeLosArchivosALosTresFtp() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp().arranca(false);
		// Command name, page path and a third argument; true reads progress from port 65301 as
		// well.
		String r = Entorno.orden("enviar /ViewOffice/env_rec/enviar.php?user=NetOffice x", true);
		assertTrue(r, r.contains("210:fin"));
		String[] usuarios = { "usr", "user2", "user3" };
		for (int i = 0; i < usuarios.length; i++) {
			// Each of the three FTP users must hold the zipped file, and its single entry must
			// equal the sample text.
			assertEquals(Entorno.lee(new File(DATOS + "envio/ventas_0001.txt")), descomprime(new File(e.ftp(usuarios[i], "envios"), "ventas_0001.txt.zip")));
			assertTrue(new File(e.ftp(usuarios[i], "envios"), "articulos_0001.txt.zip").exists());
		}
		// Sent files are gone from tmp/pendiente.
		assertEquals(0, new File(e.tmp, "pendiente").list().length);
	}

	@Test
	public void enviarConLaPaginaFallandoNoEnviaNada() throws Exception {
		// Points the web stub at a folder the test never creates; the command must still end with
		// 210 and upload nothing.
		e = new Entorno(carpeta.getRoot()).conWeb(new File(carpeta.getRoot(), "sin_datos")).conFtp().arranca(false);
		String r = Entorno.orden("enviar /ViewOffice/env_rec/enviar.php?user=NetOffice x", true);
		assertTrue(r, r.contains("210:fin"));
		assertFalse(r, r.contains("202:"));
		assertEquals(0, e.ftp("usr", "envios").list().length);
	}

	@Test
	public void enviarExportacionSubeSinComprimir() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp().arranca(false);
		// Export files go unzipped to the usrExportacion server, and tmp/pendienteExportacion is
		// emptied.
		String r = Entorno.orden("enviar_exportacion /ViewOffice/env_rec/exportar.php?user=NetOffice x", true);
		assertTrue(r, r.contains("210:fin"));
		assertEquals(Entorno.lee(new File(DATOS + "exportacion/export_0001.csv")), Entorno.lee(new File(e.ftp("usrExportacion", "exportacion"), "export_0001.csv")));
		assertEquals(0, new File(e.tmp, "pendienteExportacion").list().length);
	}

	@Test
	public void recibirTraeCadaArchivoUnaVez() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp().arranca(false);
		// Setup: the same ventas file on usr and user2, a caja file on user3 that is also already
		// in tmp, and an otro_0002 file that does not match the filter 0001.
		comprime(new File(e.ftp("usr", "envios"), "ventas_0001.txt.zip"), "a\nb\n");
		Files.copy(new File(e.ftp("usr", "envios"), "ventas_0001.txt.zip").toPath(), new File(e.ftp("user2", "envios"), "ventas_0001.txt.zip").toPath());
		comprime(new File(e.ftp("user3", "envios"), "caja_0001.txt.zip"), "c\n");
		Files.copy(new File(e.ftp("user3", "envios"), "caja_0001.txt.zip").toPath(), new File(e.tmp, "caja_0001.txt.zip").toPath());
		comprime(new File(e.ftp("usr", "envios"), "otro_0002.txt.zip"), "d\n");
		String r = Entorno.orden("recibir /ViewOffice/env_rec/recibir.php?user=NetOffice 0001", true);
		// Ending in "210:fin\n--\n" means nothing came back on port 20000 itself.
		assertTrue(r, r.endsWith("210:fin\n--\n"));
		assertEquals("a\nb\n", Entorno.lee(new File(e.tmp, "ventas_0001.txt")));
		String llamadas = Entorno.lee(new File(e.estado, "web.log"));
		// The page is called once, with the unzipped path and num_file=1 of total_files=1: the
		// copy on user2 counts once, and the caja file already in tmp is not passed on.
		assertTrue(llamadas, llamadas.contains("recibir.php?user=NetOffice&file=" + e.tmp.getAbsolutePath() + "/ventas_0001.txt&num_file=1&total_files=1"));
		assertFalse(llamadas.contains("caja"));
		// Duplicates and files already present are still deleted from the servers; only the file
		// outside the filter stays.
		assertFalse(new File(e.ftp("user2", "envios"), "ventas_0001.txt.zip").exists());
		assertFalse(new File(e.ftp("user3", "envios"), "caja_0001.txt.zip").exists());
		assertTrue(new File(e.ftp("usr", "envios"), "otro_0002.txt.zip").exists());
	}

	@Test
	public void recibirSigueTrasUnArchivoQueNoSeDescomprime() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp().arranca(false);
		//Un archivo cortado a mitad de sus datos comprimidos
		File roto = new File(e.ftp("usr", "envios"), "a_0001.txt.zip");
		comprime(roto, "a\n");
		// Keeps the first 36 bytes, cutting the zip inside its compressed data.
		Files.write(roto.toPath(), Arrays.copyOf(Files.readAllBytes(roto.toPath()), 36));
		comprime(new File(e.ftp("usr", "envios"), "b_0001.txt.zip"), "b\n");
		String r = Entorno.orden("recibir /ViewOffice/env_rec/recibir.php?user=NetOffice 0001", true);
		// The broken file is number 1 of 2; the expected text matches the program's message
		// exactly as written.
		assertTrue(r, r.contains("562:Error al descopmrimir el archivo 1 de 2"));
		assertEquals("b\n", Entorno.lee(new File(e.tmp, "b_0001.txt")));
		// The second file is still unzipped and passed on as 2 of 2.
		assertTrue(Entorno.lee(new File(e.estado, "web.log")).contains("b_0001.txt&num_file=2&total_files=2"));
	}

	@Test
	public void recibirConFtpCaidos() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp();
		// Only NetOffice reads the changed password; the FTP stubs keep the conf they started
		// with, yet the file on user2 must still be received.
		e.cambia("pass:mala");
		e.arranca(false);
		comprime(new File(e.ftp("user2", "envios"), "ventas_0001.txt.zip"), "a\n");
		String r = Entorno.orden("recibir /ViewOffice/env_rec/recibir.php?user=NetOffice 0001", true);
		assertTrue(r, r.endsWith("210:fin\n--\n"));
		assertTrue(new File(e.estado, "recibidos/ventas_0001.txt").exists());
		// With all FTP stubs stopped, the second run must report 550log:.
		e.ftp.stop();
		r = Entorno.orden("recibir /ViewOffice/env_rec/recibir.php?user=NetOffice 0001", true);
		assertTrue(r, r.contains("550log:"));
	}

	@Test
	public void recibirExternosBorraLoRecibido() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().conFtp().arranca(false);
		Entorno.escribe(new File(e.ftp("usrExportacion", "exportacion"), "export_0001.csv"), "x;1\n");
		// The last argument "export" is the file-name filter.
		String r = Entorno.orden("recibir_externos /ViewOffice/env_rec/recibir_externos.php?user=NetOffice export", true);
		assertTrue(r, r.contains("210:fin"));
		assertEquals("x;1\n", Entorno.lee(new File(e.estado, "recibidos_externos/export_0001.csv")));
		// Files that were downloaded are deleted from the server.
		assertFalse(new File(e.ftp("usrExportacion", "exportacion"), "export_0001.csv").exists());
	}

	@Test
	public void recibirExternosNoIntroduceLoQueNoHaDescargado() throws Exception {
		e = new Entorno(carpeta.getRoot()).conFtp();
		//El FTP cae mientras la aplicación introduce el primer archivo
		e.web = new ServidorWeb(e.conf, new File(DATOS), e.estado) {
			String pagina(String peticion) throws Exception {
				if (peticion.contains("export_0001"))
					e.ftp.stop();
				return super.pagina(peticion);
			}
		}.inicia();
		e.arranca(false);
		Entorno.escribe(new File(e.ftp("usrExportacion", "exportacion"), "export_0001.csv"), "x;1\n");
		Entorno.escribe(new File(e.ftp("usrExportacion", "exportacion"), "export_0002.csv"), "y;2\n");
		Entorno.orden("recibir_externos /ViewOffice/env_rec/recibir_externos.php?user=NetOffice export", true);
		// The second file never reaches the page and stays on the server.
		assertFalse(Entorno.lee(new File(e.estado, "web.log")).contains("export_0002"));
		assertTrue(new File(e.ftp("usrExportacion", "exportacion"), "export_0002.csv").exists());
	}

	@Test
	public void acumula() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb().arranca(false);
		String r = Entorno.orden("acumula /ViewOffice/env_rec/acumula.php?user=NetOffice x", true);
		// The whole result: the same "210:Finalizado correctamente" on both ports.
		assertEquals("210:Finalizado correctamente\n--\n210:Finalizado correctamente\n", r);
		// acumula adds genera_fichero=no to the page URL.
		assertTrue(Entorno.lee(new File(e.estado, "web.log")).contains("acumula.php?user=NetOffice&genera_fichero=no"));
	}

	@Test
	public void acumulaConLaPaginaFallandoOInexistente() throws Exception {
		e = new Entorno(carpeta.getRoot()).conWeb(new File(carpeta.getRoot(), "sin_datos")).arranca(false);
		// A failing page gives a bare "506" on both ports; a page that does not exist gives a
		// result starting with "511:".
		assertEquals("506\n--\n506\n", Entorno.orden("acumula /ViewOffice/env_rec/acumula.php?user=NetOffice x", true));
		String r = Entorno.orden("acumula /ViewOffice/env_rec/no_existe.php?user=NetOffice x", true);
		assertTrue(r, r.startsWith("511:"));
	}

	@Test
	public void phpSigueLaRespuestaVete() throws Exception {
		e = new Entorno(carpeta.getRoot()).conPaginasDePrueba().arranca(false);
		// The stub answers vete.php with a "vete:" line naming acumula.php?user=vete, which must
		// then be called.
		String r = Entorno.orden("acumula /ViewOffice/vete.php?user=NetOffice x", true);
		assertTrue(r, r.contains("210:Finalizado correctamente"));
		assertTrue(Entorno.lee(new File(e.estado, "web.log")).contains("acumula.php?user=vete"));
	}

	@Test
	public void idOperacionYArchivoDeEstado() throws Exception {
		e = new Entorno(carpeta.getRoot()).conPaginasDePrueba().arranca(false);
		// Array so the lambda can store the first result.
		final String[] primera = new String[1];
		Thread t = new Thread(() -> {
			try {
				// The suffix 12 is the operation id; lenta.php takes 3 seconds, so this command is
				// still running when the next one arrives.
				primera[0] = Entorno.orden("acumula.12 /ViewOffice/lenta.php?user=NetOffice f", true);
			} catch (Exception ex) {
			}
		});
		t.start();
		Thread.sleep(1000);
		// A second command while 12 is running must get "600:" followed by 12.
		assertTrue(Entorno.orden("acumula.13 /ViewOffice/lenta.php?user=NetOffice f", true).startsWith("600:12\n"));
		t.join();
		assertTrue(primera[0], primera[0].contains("210:Finalizado correctamente"));
		// A command with an id leaves its result in tmp/estado_<id>.log.
		assertTrue(Entorno.lee(new File(e.tmp, "estado_12.log")).contains("210:Finalizado correctamente"));
		// With the .S suffix, and for acumula_auto, no status file is left.
		Entorno.orden("acumula.14.S /ViewOffice/env_rec/acumula.php?user=NetOffice f", true);
		assertFalse(new File(e.tmp, "estado_14.log").exists());
		Entorno.orden("acumula_auto.7 /ViewOffice/env_rec/acumula.php?user=NetOffice f", true);
		assertFalse(new File(e.tmp, "estado_7.log").exists());
	}

	@Test
	public void conectarYDesconectarConMarcador() throws Exception {
		e = new Entorno(carpeta.getRoot(), "useADSL:N").conWeb();
		copiaMarcador();
		e.arranca(false);
		// Timer- threads are counted first; conectar must not leave an extra one.
		int temporizadores = e.hilos("Timer-");
		long inicio = System.currentTimeMillis();
		Entorno.orden("conectar x x", false);
		// conectar must answer within 5 seconds.
		assertTrue(System.currentTimeMillis() - inicio < 5000);
		Thread.sleep(200);
		assertEquals(temporizadores, e.hilos("Timer-"));
		Thread.sleep(500);
		String marcador = Entorno.lee(new File(e.carpeta, "marcador.log"));
		// conecta.exe must not start any line; a plain contains would also match desconecta.exe.
		assertFalse(marcador, marcador.startsWith("conecta.exe") || marcador.contains("\nconecta.exe"));
		// Pieces before desconectar; another run of the program adds one.
		int antes = marcador.split("desconecta.exe").length;
		Entorno.orden("desconectar x x", false);
		Thread.sleep(500);
		assertTrue(Entorno.lee(new File(e.carpeta, "marcador.log")).split("desconecta.exe").length > antes);
	}

	@Test
	public void recibirSinConexionLanzaElMarcadorYAvisa() throws Exception {
		e = new Entorno(carpeta.getRoot(), "useADSL:N").conWeb();
		copiaMarcador();
		// true runs the process with a host name that does not resolve, so the connection check
		// fails.
		e.arranca(true);
		String r = Entorno.orden("recibir /ViewOffice/env_rec/recibir.php?user=NetOffice 0001", true);
		assertTrue(r, r.contains("540log:No se ha podido conectar a Internet"));
		assertTrue(Entorno.lee(new File(e.carpeta, "marcador.log")).startsWith("conecta.exe"));
	}

	void copiaMarcador() throws Exception {
		// COPY_ATTRIBUTES keeps the executable permission of the copied programs.
		Files.copy(new File(DATOS, "../conecta.exe").toPath(), new File(e.carpeta, "conecta.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		Files.copy(new File(DATOS, "../desconecta.exe").toPath(), new File(e.carpeta, "desconecta.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
	}

	static void comprime(File destino, String texto) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(destino));
		// Single entry named "zip"; descomprime reads only the first entry, so its name does not
		// matter.
		z.putNextEntry(new ZipEntry("zip"));
		z.write(texto.getBytes("UTF-8"));
		z.close();
	}

	static String descomprime(File zip) throws Exception {
		ZipInputStream z = new ZipInputStream(new FileInputStream(zip));
		z.getNextEntry();
		String texto = new String(z.readAllBytes(), "UTF-8");
		z.close();
		return texto;
	}
}
