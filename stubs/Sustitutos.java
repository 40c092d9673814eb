/**
 * Sustitutos de los programas externos con los que habla NetOffice, para probarlo en esta máquina:
 * la aplicación web (Apache con las páginas PHP), los servidores FTP (Apache FtpServer) y el reloj
 * Kreta. Lee el mismo conf.no que NetOffice.
 * Uso: Sustitutos [carpeta de conf.no] [carpeta de estado] [carpeta de datos]
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class Sustitutos {

	public static void main(String[] args) throws Exception {
		Map conf = leeConf(new File(args.length > 0 ? args[0] : "conf", "conf.no"));
		File estado = new File(args.length > 1 ? args[1] : "/tmp/netoffice-stubs");
		File datos = new File(args.length > 2 ? args[2] : "stubs/datos");
		estado.mkdirs();
		new ServidorWeb(conf, datos, estado).inicia();
		ServidoresFtp.inicia(conf, estado);
		new RelojKreta(valor(conf, "KretaIP", "127.0.0.1").split(",")[0], Integer.parseInt(valor(conf, "KretaPuerto", "3001")),
				new File(datos, "kreta.txt"), estado).inicia();
		System.out.println("Sustitutos iniciados. Estado en " + estado.getAbsolutePath());
	}

	//Lee las líneas clave:valor; de conf.no
	public static Map leeConf(File fichero) throws Exception {
		Map conf = new HashMap();
		BufferedReader b = new BufferedReader(new FileReader(fichero));
		String linea;
		while ((linea = b.readLine()) != null) {
			if (linea.indexOf(':') != -1) {
				conf.put(linea.substring(0, linea.indexOf(':')), linea.substring(linea.indexOf(':') + 1, linea.length() - 1));
			}
		}
		b.close();
		return conf;
	}

	//Valor de una clave, o el valor por defecto si no está o está vacía
	public static String valor(Map conf, String clave, String defecto) {
		String v = (String) conf.get(clave);
		return (v == null || v.equals("")) ? defecto : v;
	}
}
