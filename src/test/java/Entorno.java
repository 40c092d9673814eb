import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.ftpserver.FtpServer;

/**
 * NetOffice arrancado como proceso propio desde una copia de conf/ (tmpDire dentro de la carpeta
 * de la prueba), con los sustitutos de stubs/ en esta JVM.
 */
public class Entorno {

	public File carpeta, tmp, estado;
	public Map conf;
	public ServidorWeb web;
	FtpServer ftp;
	RelojKreta reloj;
	Process netoffice;
	File salida;

	//cambios: líneas "clave:valor" que sustituyen o se añaden a las de conf.no
	public Entorno(File carpeta, String... cambios) throws Exception {
		this.carpeta = carpeta;
		tmp = new File(carpeta, "tmp");
		estado = new File(carpeta, "estado");
		tmp.mkdirs();
		estado.mkdirs();
		escribe(new File(carpeta, "conf.no"), lee(new File(System.getProperty("basedir"), "conf/conf.no"))
				.replaceAll("(?m)^tmpDire:.*$", "tmpDire:" + tmp.getAbsolutePath() + "/;"));
		cambia(cambios);
		escribe(new File(carpeta, "path.no"), "ruta:./;");
		conf = Sustitutos.leeConf(new File(carpeta, "conf.no"));
	}

	//Cambia el conf.no de NetOffice; los sustitutos ya iniciados siguen con el anterior
	public void cambia(String... cambios) throws Exception {
		String texto = lee(new File(carpeta, "conf.no"));
		for (int i = 0; i < cambios.length; i++) {
			String clave = cambios[i].substring(0, cambios[i].indexOf(':'));
			texto = texto.replaceAll("(?m)^" + clave + ":.*\n", "") + cambios[i] + ";\n";
		}
		escribe(new File(carpeta, "conf.no"), texto);
	}

	public Entorno conWeb(File datos) throws Exception {
		web = new ServidorWeb(conf, datos, estado).inicia();
		return this;
	}

	public Entorno conWeb() throws Exception {
		return conWeb(new File(System.getProperty("basedir"), "stubs/datos"));
	}

	//La aplicación web con dos páginas más: una que responde "vete:" y otra que tarda
	public Entorno conPaginasDePrueba() throws Exception {
		web = new ServidorWeb(conf, new File(System.getProperty("basedir"), "stubs/datos"), estado) {
			String pagina(String peticion) throws Exception {
				if (peticion.startsWith("/ViewOffice/vete.php"))
					return "vete:/ViewOffice/env_rec/acumula.php?user=vete\r\n";
				if (peticion.startsWith("/ViewOffice/lenta.php")) {
					Thread.sleep(3000);
					return "respuesta:ok\r\nhecho\r\n";
				}
				return super.pagina(peticion);
			}
		}.inicia();
		return this;
	}

	public Entorno conFtp() throws Exception {
		ftp = ServidoresFtp.inicia(conf, estado);
		return this;
	}

	public Entorno conReloj() throws Exception {
		reloj = new RelojKreta("127.0.0.1", 3001, new File(System.getProperty("basedir"), "stubs/datos/kreta.txt"), estado).inicia();
		return this;
	}

	//Carpeta de un servidor FTP (usr, user2, user3, usrExportacion) con su ftpPath
	public File ftp(String usuario, String ruta) {
		return new File(estado, "ftp/" + usuario + "/" + ruta);
	}

	//sinRed: con otro nombre de máquina, que no se resuelve (unshare -u)
	public Entorno arranca(boolean sinRed) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " NetOffice";
		String[] orden = sinRed ? new String[] { "unshare", "-u", "sh", "-c", "hostname sin-red-netoffice; exec " + java } : java.split(" ");
		salida = new File(carpeta, "salida.log");
		netoffice = new ProcessBuilder(orden).directory(carpeta).redirectErrorStream(true).redirectOutput(salida).start();
		espera("PROGRAMA INICIADO CORRECTAMENTE");
		return this;
	}

	//Hilos de NetOffice cuyo nombre empieza por el texto, y sus sockets abiertos (de /proc)
	public int hilos(String nombre) throws IOException {
		int n = 0;
		for (File hilo : new File("/proc/" + netoffice.pid() + "/task").listFiles())
			if (lee(new File(hilo, "comm")).startsWith(nombre))
				n++;
		return n;
	}

	public int sockets() throws IOException {
		int n = 0;
		for (File fd : new File("/proc/" + netoffice.pid() + "/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:"))
					n++;
			} catch (IOException cerrado) {
			}
		}
		return n;
	}

	public String log() throws IOException {
		return lee(salida);
	}

	//Espera a que la salida de NetOffice contenga el texto
	public void espera(String texto) throws Exception {
		for (int i = 0; i < 300 && !log().contains(texto); i++)
			Thread.sleep(100);
	}

	/**
	 * Envía una línea por serverPort y devuelve lo que llega por 65301 hasta que se cierra la
	 * orden, una línea "--" y lo que se ha respondido por serverPort.
	 */
	public static String orden(String linea, boolean progreso) throws Exception {
		Socket s = conecta(20000);
		s.getOutputStream().write((linea + "\n").getBytes("UTF-8"));
		StringBuffer texto = new StringBuffer();
		StringBuffer respuesta = new StringBuffer();
		Socket p = progreso ? conecta(65301) : null;
		BufferedReader in = p == null ? null : new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		if (p != null)
			p.setSoTimeout(200);
		boolean terminada = false;
		for (long fin = System.currentTimeMillis() + 200000; System.currentTimeMillis() < fin;) {
			try {
				String l = in == null ? null : in.readLine();
				if (l != null)
					texto.append(l).append('\n');
				else if (cerrada(s, respuesta))
					break;
			} catch (SocketTimeoutException e) {
				//Acabada la orden, se lee lo que aún llegue por 65301
				if (terminada)
					break;
				terminada = cerrada(s, respuesta);
			}
		}
		s.close();
		if (p != null)
			p.close();
		return texto + "--\n" + respuesta;
	}

	//Conecta con un puerto que NetOffice abre en otro hilo
	public static Socket conecta(int puerto) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", puerto);
			} catch (IOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static boolean cerrada(Socket s, StringBuffer respuesta) throws IOException {
		s.setSoTimeout(50);
		try {
			for (int b = s.getInputStream().read(); b != -1; b = s.getInputStream().read())
				respuesta.append((char) b);
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	public void para() throws Exception {
		if (netoffice != null)
			netoffice.destroyForcibly().waitFor();
		if (web != null)
			web.para();
		if (ftp != null)
			ftp.stop();
		if (reloj != null)
			reloj.para();
	}

	public static String lee(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	public static void escribe(File f, String texto) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(texto);
		w.close();
	}
}
