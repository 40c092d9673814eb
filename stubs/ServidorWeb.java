/**
 * Sustituto de la aplicación web (Apache con las páginas PHP de dirInstalacionPrograma) en
 * IpApache:puertoApache. Atiende peticiones HTTP/1.x con cabeceras y la línea "GET ruta?consulta"
 * sin versión (a esta solo le responde el cuerpo). Cada llamada queda en web.log de la carpeta de
 * estado. Las páginas de datos fallan si la carpeta de datos no existe.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ServidorWeb implements Runnable {

	ServerSocket servidor;
	File datos;
	File estado;
	String tmpDire;
	String raiz;

	public ServidorWeb(Map conf, File datos, File estado) throws Exception {
		this.datos = datos;
		this.estado = estado;
		tmpDire = Sustitutos.valor(conf, "tmpDire", "/tmp/netoffice/");
		if (!tmpDire.endsWith("/"))
			tmpDire += "/";
		raiz = Sustitutos.valor(conf, "dirInstalacionPrograma", "/ViewOffice");
		servidor = new ServerSocket(Integer.parseInt(Sustitutos.valor(conf, "puertoApache", "80")), 50,
				InetAddress.getByName(Sustitutos.valor(conf, "IpApache", "127.0.0.1")));
	}

	public ServidorWeb inicia() {
		new Thread(this).start();
		return this;
	}

	public void para() throws Exception {
		servidor.close();
	}

	public void run() {
		while (!servidor.isClosed()) {
			try {
				final Socket s = servidor.accept();
				new Thread(new Runnable() {
					public void run() {
						atiende(s);
					}
				}).start();
			} catch (Exception e) {
			}
		}
	}

	void atiende(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
			String peticion = in.readLine();
			if (peticion == null || !peticion.startsWith("GET ")) {
				s.close();
				return;
			}
			peticion = peticion.substring(4).trim();
			boolean http = peticion.matches(".* HTTP/1\\.[01]");
			if (http) {
				peticion = peticion.substring(0, peticion.lastIndexOf(' '));
				//Las cabeceras llegan hasta la primera línea en blanco
				for (String linea = in.readLine(); linea != null && !linea.equals(""); linea = in.readLine());
			}
			registra("web.log", peticion);
			String cuerpo = pagina(peticion);
			if (http) {
				out.write((cuerpo == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
						+ "\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n");
			}
			out.write(cuerpo == null ? "404 Not Found\r\n" : cuerpo);
			out.flush();
			//Se espera a que el cliente cierre, para no cortar lo que aún no ha leído
			s.shutdownOutput();
			s.setSoTimeout(5000);
			while (in.read() != -1);
			s.close();
		} catch (Exception e) {
			System.out.println("ServidorWeb: " + e);
		}
	}

	//Cuerpo de la respuesta de la página pedida, o null si no existe
	String pagina(String peticion) throws Exception {
		String ruta = peticion.indexOf('?') == -1 ? peticion : peticion.substring(0, peticion.indexOf('?'));
		Map p = new HashMap();
		if (peticion.indexOf('?') != -1) {
			String[] pares = peticion.substring(peticion.indexOf('?') + 1).split("&");
			for (int i = 0; i < pares.length; i++) {
				int j = pares[i].indexOf('=');
				if (j != -1)
					p.put(pares[i].substring(0, j), URLDecoder.decode(pares[i].substring(j + 1), "UTF-8"));
			}
		}
		if (!ruta.startsWith(raiz + "/"))
			return null;
		ruta = ruta.substring(raiz.length());
		if (ruta.equals("/env_rec/auto/auto_proc.php") || ruta.equals("/ponip.php") || ruta.equals("/traspaso/act_view/act_view.php"))
			return "Respuesta:ok\r\n";
		if (ruta.equals("/env_rec/read_kreta/importa.php")) {
			registra("fichajes.txt", (String) p.get("cadena"));
			return "respuesta:ok\r\nfichaje guardado\r\n";
		}
		if (!ruta.equals("/env_rec/enviar.php") && !ruta.equals("/env_rec/exportar.php") && !ruta.equals("/env_rec/recibir.php")
				&& !ruta.equals("/env_rec/recibir_externos.php") && !ruta.equals("/env_rec/acumula.php"))
			return null;
		if (!datos.isDirectory())
			return "respuesta:error, no hay datos\r\n";
		if (ruta.equals("/env_rec/acumula.php"))
			return "respuesta:ok\r\nacumulado\r\n";
		if (ruta.endsWith("/enviar.php") || ruta.endsWith("/exportar.php")) {
			//Deja en tmpDire el archivo número contador de su carpeta de datos
			File[] archivos = new File(datos, ruta.endsWith("/enviar.php") ? "envio" : "exportacion").listFiles();
			Arrays.sort(archivos);
			int n = Integer.parseInt((String) p.get("contador"));
			if (n >= archivos.length)
				return "respuesta:ok\r\nfin\r\n";
			copia(archivos[n], new File(tmpDire + archivos[n].getName()));
			return "respuesta:ok\r\n" + archivos[n].getName() + "\r\n";
		}
		//Recepción: lee el archivo y guarda una copia
		File archivo = new File((String) p.get("file"));
		if (!archivo.isFile())
			return "respuesta:error, no existe el archivo\r\n";
		File copias = new File(estado, ruta.endsWith("/recibir.php") ? "recibidos" : "recibidos_externos");
		copias.mkdirs();
		copia(archivo, new File(copias, archivo.getName()));
		int lineas = 0;
		BufferedReader b = new BufferedReader(new FileReader(archivo));
		while (b.readLine() != null)
			lineas++;
		b.close();
		return "respuesta:ok\r\n" + lineas + " lineas\r\n";
	}

	synchronized void registra(String nombre, String linea) throws Exception {
		FileWriter w = new FileWriter(new File(estado, nombre), true);
		w.write(linea + "\n");
		w.close();
	}

	static void copia(File origen, File destino) throws Exception {
		FileInputStream in = new FileInputStream(origen);
		FileOutputStream out = new FileOutputStream(destino);
		in.transferTo(out);
		in.close();
		out.close();
	}
}
