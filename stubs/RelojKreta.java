/**
 * Sustituto del reloj de fichajes Kreta (un dispositivo) en KretaPuerto, por UDP y por TCP. Las
 * tramas son STX, orden, ETX. Empieza con los fichajes de un archivo, uno por línea, y deja en
 * kreta.txt de la carpeta de estado lo que ha recibido (modo de puerto, fecha y hora, opciones,
 * incidencias) y los fichajes que le quedan.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public class RelojKreta {

	DatagramSocket udp;
	ServerSocket tcp;
	File estado;
	LinkedList fichajes = new LinkedList();
	String puerto = "";
	String reloj = "";
	TreeMap opciones = new TreeMap();
	Vector incidencias = new Vector();

	public RelojKreta(String ip, int numPuerto, File registros, File estado) throws Exception {
		this.estado = estado;
		if (registros.isFile()) {
			BufferedReader b = new BufferedReader(new FileReader(registros));
			for (String linea = b.readLine(); linea != null; linea = b.readLine())
				if (!linea.equals(""))
					fichajes.add(linea);
			b.close();
		}
		udp = new DatagramSocket(numPuerto, InetAddress.getByName(ip));
		tcp = new ServerSocket(numPuerto, 50, InetAddress.getByName(ip));
		guarda();
	}

	public RelojKreta inicia() {
		new Thread(new Runnable() {
			public void run() {
				atiendeUdp();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				atiendeTcp();
			}
		}).start();
		return this;
	}

	public void para() throws Exception {
		udp.close();
		tcp.close();
	}

	void atiendeUdp() {
		byte[] buffer = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				byte[] r = trama(orden(new String(p.getData(), 0, p.getLength(), "ISO-8859-1")));
				udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (Exception e) {
			}
		}
	}

	void atiendeTcp() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				StringBuffer llamada = new StringBuffer();
				for (int c = in.read(); c != -1; c = in.read()) {
					llamada.append((char) c);
					if (c == 3) {
						out.write(trama(orden(llamada.toString())));
						out.flush();
						llamada.setLength(0);
					}
				}
				s.close();
			} catch (Exception e) {
			}
		}
	}

	static byte[] trama(String respuesta) throws Exception {
		return ((char) 2 + respuesta + (char) 3).getBytes("ISO-8859-1");
	}

	//Ejecuta la orden de una trama y devuelve la respuesta
	synchronized String orden(String llamada) throws Exception {
		String o = llamada.substring(llamada.indexOf(2) + 1, llamada.indexOf(3));
		String r;
		if (o.startsWith("3110D")) {
			puerto = o.substring(3);
			r = "41111";
		} else if (o.startsWith("311")) {
			opciones.put(o.substring(3, 5), o.substring(5));
			r = "41111";
		} else if (o.startsWith("504")) {
			reloj = o.substring(3);
			r = "41111";
		} else if (o.equals("541")) {
			incidencias.clear();
			r = "64111";
		} else if (o.startsWith("544")) {
			incidencias.add(o.substring(3));
			r = "64411";
		} else if (o.equals("585")) {
			r = "585" + String.format("%02X", fichajes.size());
		} else if (o.equals("587")) {
			r = fichajes.isEmpty() ? "" : (String) fichajes.getFirst();
		} else if (o.equals("582")) {
			if (!fichajes.isEmpty())
				fichajes.removeFirst();
			r = "582";
		} else {
			r = "error";
		}
		guarda();
		return r;
	}

	void guarda() throws Exception {
		FileWriter w = new FileWriter(new File(estado, "kreta.txt"));
		w.write("puerto:" + puerto + "\nreloj:" + reloj + "\nopciones:" + opciones + "\n");
		for (int i = 0; i < incidencias.size(); i++)
			w.write("incidencia:" + incidencias.get(i) + "\n");
		for (int i = 0; i < fichajes.size(); i++)
			w.write("fichaje:" + fichajes.get(i) + "\n");
		w.close();
	}
}
