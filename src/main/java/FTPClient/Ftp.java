/*
 * Wraps one FTPClient_2 session to one of four configured servers, picking credentials, remote
 * folder, transfer type and active or passive mode by matching the server address against values
 * in Vars. Calls are expected in order: conecta, then cd, then list, then getFile, putFile or
 * borra, and finally desconecta. list fills the parallel vectors nombres and tamanos, and getFile
 * reads a file's size from them. Uploads read from a pending subfolder of Vars.tmpDire and
 * downloads write into tmpDire. When a transfer fails, a ComprovarConexion check runs and
 * Vars.estado selects the return code 540 or 500.
 */
package FTPClient;

import Exceptions.FTPException;

import Funciones.ComprovarConexion;

import Variables.Vars;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.Vector;

public class Ftp {

    /**
     * servidor is matched against Vars.ftpIp, secondFtpIp, thirdFtpIp and ftpIpExportacion to
     * choose login, folder and listing format.
     */
    String servidor, ip;
    Vars v;
    FileOutputStream fichero;
    /**
     * nombres and tamanos are parallel: the entry at index i in tamanos is the size string of the
     * file at index i in nombres.
     */
    public Vector nombres = new Vector();
    public Vector vget = new Vector();
    public Vector tamanos = new Vector();
    /**
     * Null until conecta runs; every other method that uses it needs a prior conecta.
     */
    FTPClient_2 ftp;
    /**
     * Only passed on to FTPClient_2 in conecta.
     */
    boolean grabar_status;
    /**
     * Prefixes every log line so the lines of one operation can be grouped; stays 0 unless a
     * constructor receives it.
     */
    private long lngIdOperacion = 0;

    /**
     * Targets the first configured server, Vars.ftpIp.
     */
    public Ftp(Vars v) {
        this.servidor = Vars.ftpIp;
        this.v = v;
        grabar_status = false;
    }

    public Ftp(Vars v, String servidor) {
        this.servidor = servidor;
        this.v = v;
        grabar_status = false;
    }

    public Ftp(Vars v, String servidor, long lngIdOperacion) {
        this.servidor = servidor;
        this.v = v;
        grabar_status = false;
        this.lngIdOperacion = lngIdOperacion;
    }

    public Ftp(Vars v, String servidor, boolean grabar_status) {
        this.servidor = servidor;
        this.v = v;
        this.grabar_status = grabar_status;
    }

    public Ftp(Vars v, String servidor, boolean grabar_status, long lngIdOperacion) {
        this.servidor = servidor;
        this.v = v;
        this.grabar_status = grabar_status;
        this.lngIdOperacion = lngIdOperacion;
    }

    public Ftp(Vars v, Socket s, String servidor) {
        this.servidor = servidor;
        this.v = v;
        grabar_status = false;
    }
    // Conexión con el servidor FTP
    public synchronized boolean conecta() {
        // Starts true, so a server that matches none of the four addresses is never logged in and
        // is still set to ACTIVE mode.
        boolean activa = true;
        try {
            Vars.logSec(lngIdOperacion + "|" + "******* Iniciando conexión con el servidor: " + this.servidor);
            // The port is fixed at 21 and the timeout comes from Vars.timeoutFTP.
            ftp = new FTPClient_2(this.servidor, 21, v, grabar_status, lngIdOperacion, Vars.timeoutFTP);
            // SOCKS is used only when it is enabled and a SOCKS host is set; an empty ipSocks
            // skips it even if useSocks is true.
            if (Vars.useSocks && Vars.ipSocks.length() != 0) {
                ftp.initSOCKS(Vars.portSocks, Vars.ipSocks);
                ftp.initSOCKSAuthentication(Vars.userSocks, Vars.passSocks);
            }
            // The branches are checked in order, so if two configured addresses are equal, the
            // earlier server's credentials win.
            if (this.servidor.equals(Vars.ftpIp)) { // server1
                ftp.login(Vars.user, Vars.pass);
                activa = Vars.activa;
            } else if (this.servidor.equals(Vars.secondFtpIp)) {
                this.ftp.login(Vars.user2, Vars.pass2);
                activa = Vars.activa2;
            } else if (this.servidor.equals(Vars.thirdFtpIp)) {
                this.ftp.login(Vars.user3, Vars.pass3);
                activa = Vars.activa3;
            } else if (this.servidor.equals(Vars.ftpIpExportacion)) {
                Vars.logSec(lngIdOperacion+"|"+"     Usuario"+Vars.userExportacion+". Contraseña: ****");
                this.ftp.login(Vars.userExportacion, Vars.passExportacion);
                activa = Vars.activaExportacion;
            }
            // Each server has its own activa flag; false selects passive mode.
            if (activa) {
                this.ftp.setConnectMode(FTPConnectMode.ACTIVE);
                Vars.logSec(lngIdOperacion + "|" + "     Conexion " + "ACTIVE");
            } else {
                this.ftp.setConnectMode(FTPConnectMode.PASV);
                Vars.logSec(lngIdOperacion + "|" + "     Conexion " + "PASV");
            }
            // On any exception false is returned, and the session that ftp may already hold is
            // closed.
            return true;
        } catch(FTPException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "FTP Error al conectarse al FTP Server: " + e.getMessage(), null);
            cierraTrasFallo();
            return false;
        } catch (UnknownHostException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "HOST Error al conectarse al FTP Server: " + e.getMessage(), null);
            cierraTrasFallo();
            return false;
        } catch (IOException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "IO Error al conectarse al FTP Server: " + e.getMessage(), null);
            cierraTrasFallo();
            return false;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error al conectarse al FTP Server: " + e.getMessage(), null);
            cierraTrasFallo();
            return false;
        }
    }

    // Cierre de la sesión que deja abierta un fallo en conecta
    private void cierraTrasFallo() {
        // If the FTPClient_2 constructor threw, ftp may still be null; the resulting exception
        // from desconecta is swallowed here like any other.
        try {
            desconecta();
        } catch (Exception e) {
        }
    }

    // Desconexión con el servidor FTP
    public synchronized void desconecta() throws Exception {
        // Throws if conecta never created a client.
        ftp.quit();
    }

    // Cambio de directorio en el servidor FTP
    public synchronized void cd() throws Exception {
        try {
            // An address that matches no server leaves the working directory unchanged but still
            // sets the transfer type.
            if (this.servidor.equals(Vars.ftpIp)) { // server1
                ftp.chdir(Vars.ftpPath);
            } else if (this.servidor.equals(Vars.secondFtpIp)) {
                ftp.chdir(Vars.ftpPath2);
            } else if (this.servidor.equals(Vars.thirdFtpIp)) {
                ftp.chdir(Vars.ftpPath3);
            } else if (this.servidor.equals(Vars.ftpIpExportacion)) {
                ftp.chdir(Vars.ftpPathExportacion);
            }
            // Only the export server can use ASCII, and only when tipoFtpExportacion is exactly
            // "A"; every other server always uses binary.
            if (this.servidor.equals(Vars.ftpIpExportacion)) {
                if (!Vars.tipoFtpExportacion.equals("A")) {
                    ftp.setType(FTPTransferType.BINARY);
                } else {
                    ftp.setType(FTPTransferType.ASCII);
                }
            } else {
                ftp.setType(FTPTransferType.BINARY);
            }
        } catch(FTPException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "FTP Error al cambiar de directorio al FTP Server: " + e.getMessage(), e);
            throw e;
        } catch (UnknownHostException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "HOST Error al cambiar de directorio al FTP Server: " + e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "IO Error al cambiar de directorio al FTP Server: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error al cambiar de directorio al FTP Server: " + e.getMessage(), e);
            throw e;
        }
    }

    // Listado de los archivos que coinciden con filtro.
    @SuppressWarnings("unchecked")
	public synchronized Vector list(String filtro) throws Exception {
		// "S" selects Unix-style parsing for every server except the export one, which takes its
		// mode from tipoFtpExportacion: "S" Unix, "W" Windows, any other value AS400.
		String modo = "S";
        if (this.servidor.equals(Vars.ftpIpExportacion)) {
            modo = Vars.tipoFtpExportacion;
        }
        try {
            // nombres and tamanos are fields that are only appended to, so repeated calls add to
            // earlier results. Both get one entry per match, so the same index refers to the same
            // file in each.
            String aux[] = ftp.dir(true);
			
			for (int i = 0; i < aux.length; i++) {
                // filtro is matched anywhere in the whole listing line, not only in the name, and
                // an empty filtro matches every line.
                if (aux[i].indexOf(filtro) != -1) {
					if (modo.equals("S")) { // Se pide el nombre del último elemento de la línea
                        // The name is the text after the last space, so a name that contains
                        // spaces keeps only its last word.
                        nombres.add(aux[i].substring(aux[i].lastIndexOf(' ') + 1));
                        tamanos.add(getSize(aux[i]));
                        Vars.logSec(lngIdOperacion + "|" + "     Fichero encontrado: " + aux[i].substring(aux[i].lastIndexOf(' ') + 1) + ". Su tamaño es " + getSize(aux[i]));
                    } else if (modo.equals("W")) {
                        nombres.add(aux[i].substring(aux[i].lastIndexOf(' ') + 1));
                        tamanos.add(getSizeWindows(aux[i]));
                        Vars.logSec(lngIdOperacion + "|" + "     Fichero encontrado: " + aux[i].substring(aux[i].lastIndexOf(' ') + 1) + ". Su tamaño es " + getSizeWindows(aux[i]));
                    } else {
                       // AS400 lines whose second field is "*MEM" are left out of both vectors.
                       if (!getSizeAS400(aux[i]).equals("*MEM")) {
	                        nombres.add(aux[i].substring(aux[i].lastIndexOf(' ') + 1));
       	                 tamanos.add(getSizeAS400(aux[i]));
        	                Vars.logSec(lngIdOperacion + "|" + "      Fichero encontrado: " + aux[i].substring(aux[i].lastIndexOf(' ') + 1) + ". Su tamaño es " + getSizeAS400(aux[i]));
                       }
                    }
                }
			}
		} catch (FTPException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "FTP Error al listar en el FTP Server: " + e.getMessage(), e);
            // FTPException and I/O errors are rethrown. Other errors, such as a line that does
            // not parse, are logged and the entries gathered so far are returned.
            throw e;
        } catch (UnknownHostException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "HOST Error al listar en el FTP Server: " + e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "IO Error al listar en el FTP Server: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error al listar en el FTP Server: " + e.getMessage(), e);
        }
		return nombres; // Devuelve el vector con los nombres de los archivos del directorio remoto que cumplen con el filtro
    }

	public synchronized int putFile(String fichero) {
		String nombre;
		int respuesta;
        // The last character of tmpDire decides the path separator. For example, tmpDire "C:\tmp\"
        // with fichero "C:\in\a.txt" gives nombre "a.txt" and the local path
        // "C:\tmp\pendiente\a.txt". An empty tmpDire throws here, before the try.
        if (Vars.tmpDire.substring(Vars.tmpDire.length() - 1, Vars.tmpDire.length()).equals("\\")) {
            nombre = fichero.substring(fichero.lastIndexOf('\\') + 1);
        } else {
            nombre = fichero.substring(fichero.lastIndexOf('/') + 1);
		}
        fichero = Vars.tmpDire + "pendiente" + Vars.tmpDire.substring(Vars.tmpDire.length() - 1, Vars.tmpDire.length()) + nombre;
		try {
            Vars.logSec(lngIdOperacion + "|" + "     Iniciando transferencia del archivo: " + nombre + ", ubicado en: " + fichero + " al servidor FTP");
            // The third argument is always false here, while putFileExportacion passes true when
            // tipoPutExportacion is "A".
            ftp.put(fichero, nombre, false);
			// The server's reply text is parsed as the result, so a reply code "226" returns 226.
			respuesta = Integer.parseInt(ftp.getLastValidReply().getReplyCode());
            return respuesta;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error durante la transferencia: " + e.getMessage(), e);
            // On failure a connection check is started at once. wait releases this monitor for up
            // to 5 s, and it needs the monitor the synchronized method holds. The remote copy is
            // then deleted, and any error there is ignored. The timer ends after its one check.
            Timer comprobacion = new Timer();
            comprobacion.schedule(new ComprovarConexion(v), 0);
            try {
                this.wait(5000);
                ftp.delete(nombre);
            } catch (Exception ex) {
            }
            comprobacion.cancel();
            // Vars.estado, as left by the connection check, separates a lost connection (540) from
            // another failure (500).
            if (!Vars.estado) {
                return 540;
            }
            return 500;
        }

    }

    @SuppressWarnings("unchecked")
	public synchronized int putFileExportacion(String fichero) {
        String nombre;
        int respuesta;
        if (Vars.tmpDire.substring(Vars.tmpDire.length() - 1, Vars.tmpDire.length()).equals("\\")) {
            nombre = fichero.substring(fichero.lastIndexOf('\\') + 1);
        } else {
            nombre = fichero.substring(fichero.lastIndexOf('/') + 1);
        }
        // The separator is the last character of tmpDire, so "/data/" with "a.txt" gives
        // "/data/pendienteExportacion/a.txt".
        fichero = Vars.tmpDire + "pendienteExportacion" + Vars.tmpDire.substring(Vars.tmpDire.length() - 1, Vars.tmpDire.length()) + nombre;
        try {
            Vars.logSec(lngIdOperacion + "|" + "     Iniciando transferencia del archivo: " + nombre + ", ubicado en: " + fichero + " al servidor FTP");
            ftp.put(fichero, nombre, Vars.tipoPutExportacion.equals("A"));
            respuesta = Integer.parseInt(ftp.getLastValidReply().getReplyCode());
            Vars.logSec(lngIdOperacion + "|" + "     Respuesta del servidor: " + respuesta);
            return respuesta;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error durante la transferencia: " + e.getMessage(), e);
            Timer comprobacion = new Timer();
            comprobacion.schedule(new ComprovarConexion(v), 0);
            try {
                this.wait(5000);
                ftp.delete(nombre);
            } catch (Exception ex) {
            }
            comprobacion.cancel();
            if (!Vars.estado) {
                return 540;
            }
            return 500;
        }

    }



	// Descarga de archivo
	public synchronized int getFile(String archivo) {
		int tamano;
		int respuesta;
		// archivo must already be in nombres from an earlier list() call, and its size is read from
		// tamanos at the same index. If it is not there, indexOf gives -1 and elementAt throws,
		// outside the try.
		tamano = Integer.parseInt(String.valueOf(tamanos.elementAt(nombres.indexOf(archivo)))); // Convierte el tamaño guardado del archivo en entero
		// Rejects any name that resolves outside tmpDire, such as "../x", before anything is
		// transferred. It returns 500 without a connection check.
		if (!estaEnDirectorio(Vars.tmpDire, Vars.tmpDire + archivo)) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error durante la descarga del archivo: nombre de archivo no válido: " + archivo, null);
            return 500;
        }
		try{
            // The local path is tmpDire joined to the name with no separator added, so tmpDire
            // must end with one. The size comes from the earlier listing.
            ftp.get(Vars.tmpDire + archivo, archivo, tamano);
			respuesta = Integer.parseInt(ftp.getLastValidReply().getReplyCode()); // Código de respuesta del servidor como entero
            return respuesta;
        } catch(Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error durante la descarga del archivo: " + e.getMessage(), e);
            Timer comprobacion = new Timer();
            comprobacion.schedule(new ComprovarConexion(v), 0);
            try {
                // Unlike the uploads, nothing is deleted after the wait; only the connection check
                // decides the return code.
                this.wait(5000);
            } catch (Exception ex) {
            }
            comprobacion.cancel();
            if (!Vars.estado) {
                return 540;
            }
            return 500;
        }
		
	}

	// Comprueba que la ruta local queda dentro del directorio base
	private boolean estaEnDirectorio(String base, String ruta) {
		try {
			// An empty base stands for the current directory. Canonical paths resolve ".." and
			// symbolic links before the comparison.
			String dir = new File(base.length() == 0 ? "." : base).getCanonicalPath();
			String destino = new File(ruta).getCanonicalPath();
			// The trailing separator keeps sibling prefixes out: base "/tmp/a" does not contain
			// "/tmp/ab/f". A path equal to the base itself also gives false.
			return destino.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	// Borrado de un archivo
	public int borra(String borrame) throws Exception {
		// Every error is caught and mapped to 500, so nothing reaches the throws clause. This
		// method is not synchronized, unlike the others that use ftp.
		try{

            Vars.logSec(lngIdOperacion + "|" + "     Eliminación del archivo: " + borrame + ";");
            ftp.delete(borrame);
            return Integer.parseInt(ftp.getLastValidReply().getReplyCode());
        } catch(FTPException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "FTP Error al borrar en el FTP Server: " + e.getMessage(), e);
            return 500;
        } catch (UnknownHostException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "HOST Error al borrar en el FTP Server: " + e.getMessage(), e);
            return 500;
        } catch (IOException e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "IO Error al borrar en el FTP Server: " + e.getMessage(), e);
            return 500;
        } catch (Exception e) {
            Vars.grabaErrorEnLog(lngIdOperacion, "Error al borrar en el FTP Server: " + e.getMessage(), e);
            return 500;
        }
    }

   
 	/**
 	 * Returns the size of the first name that contains nombre as a substring, so "a" also matches
 	 * "ba.txt". Returns 0 when nothing matches, and throws if the stored size is not numeric.
 	 */
 	private int getSizeOf(String nombre) {
		int size;
		int count = 0;
		while (count < nombres.size()) {
			if (nombres.elementAt(count).toString().indexOf(nombre) != -1) {
				System.out.println("tamaño:" + tamanos.elementAt(count).toString().trim() + ";");
                size = Integer.parseInt(tamanos.elementAt(count).toString().trim());
                return size;
            }
            count++;
		}
        return 0;
    }
	
    // Extrae el quinto campo (tamaño) de una línea de listado Unix
    public String getSize(String linea) {
        Vars.logSec(lngIdOperacion + "|" + "*** " + "getSize: " + linea);
		int i=0;
		int j=0;
		char[] c = linea.toCharArray();
		char[] cSize = new char[12];
		// There are no bounds checks: a line that ends before the fifth field is over, or a size
		// longer than 12 characters, throws an index error, which list logs and then stops.
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		while (c[i] != ' ') {
			cSize[j]=c[i];
			j++;
			i++;
		}
		return new String(cSize).trim();
	}


	// Extrae el tercer campo (tamaño) de una línea de listado Windows
	public String getSizeWindows(String linea) {
        Vars.logSec(lngIdOperacion + "|" + "*** " + "getSizeWindows: " + linea);
		int i=0;
		int j=0;
		char[] c = linea.toCharArray();
		char[] cSize = new char[12];
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		while (c[i] != ' ') {
			i++;
        }
        while (c[i] == ' ') {
			i++;
        }
		// As in getSize, the third token must be followed by a space and be at most 12 characters,
		// or an index error is thrown.
		while (c[i] != ' ') {
			cSize[j]=c[i];
			j++;
			i++;
		}
        Vars.logSec(lngIdOperacion + "|" + "*** " + "size: " + new String(cSize).trim());
		return new String(cSize).trim();
	}

    // Extrae el segundo campo de una línea de listado AS400
    public String getSizeAS400(String linea) {
        int i = 0;
        int j = 0;
        char[] c = linea.toCharArray();
        char[] cSize = new char[12];

        while (c[i] != ' ')
                i++;
        while (c[i] == ' ')
                i++;
        // The token must be followed by a space and fit in 12 characters, or an index error is
        // thrown.
        while (c[i] != ' ') {
                cSize[j] = c[i];
                j++;
                i++;
        }
        return (new String(cSize)).trim();
    }

}
