/*
 * Holds the program's configuration and shared runtime state in static fields, loaded from a
 * configuration file whose directory is read from a pointer file in the working directory. The
 * constructor seeds parallel name/value vectors with defaults, then update overwrites values from
 * the files and posarConfig copies each value into its typed static field, so most statics keep
 * their initializers or stay null until a Vars instance is built. Logging methods print to
 * standard output and queue lines in vSec, which gravaSec writes to a daily session log, backing
 * up the previous day's log when asked. Instances also track in-progress operations by command and
 * filter, and manage per-operation status files in tmpDire.
 */
package Variables;

import Exceptions.FileMalformedException;
import Exceptions.FileNotFoundException;

import Funciones.Kreta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Vars {
	
	/**
	 * Values returned by getSistemaOperativo; every system whose name lacks "win" is reported as
	 * LINUX.
	 */
	public static final int WINDOWS = 0;
	public static final int LINUX = 1;

	/**
	 * Set at the end of update to the address that the configured host name resolves to.
	 */
	public static String myIp;
	public static String isStaticIp;
	public static String myStaticIp;
	public static String mySecondIp;
	public static String myHostName;

	//MANDATORIAS
	public static String grupo;
	public static String empresa;
	public static String restaurante;
	public static String codEmpresa;
	public static String codRestaurante;

	public static String user;
	public static String pass;

	public static String user2;
	public static String pass2;

	public static String user3;
	public static String pass3;

	public static String ftpIp;
	public static String secondFtpIp;
	public static String thirdFtpIp;
        
        public static String getPort;
	public static String pingPort;
	public static String serverPort;
   public static Boolean estado; 
   public static Vector onLineName; 
   public static Vector offLineName; 
   public static Vector onLineIp; 
   public static Vector offLineIp; 
   public static Vector onLineCodEmp; 
   public static Vector onLineCodRest; 
   public static Vector offLineCodRest; 
	
	/**
	 * Directory read from path.no, taken as everything after the first ':' of its first
	 * ';'-terminated record; file names are appended to it directly, so it must end in a
	 * separator.
	 */
	public static String path;
	public static String ftpPath = "";
	public static String ftpPath2 = "";
	public static String ftpPath3 = "";
	public static boolean primer = true;
	public static boolean showErrors = true;
	public static String tmpDire = "";
	/**
	 * Volatile so that a reset by resetContador is seen by other threads that read the counter.
	 */
	public static volatile int contador = 0;
	
	public static final Vector errores = new Vector();
	public static Vector loger = new Vector(60);
	public static int indexLog = 0;
	/**
	 * Lines waiting for gravaSec to write them to fin_ses.no; Vector's methods are synchronized,
	 * so several threads can append at once.
	 */
	public static Vector vSec = new Vector();
	public static String nombre_user = "";
	
	public static String ipFinder = "203.0.113.10";
	public static String ipFinder2 = "192.168.0.250";
	public static String ipFinderPort = "80";
	public static String ipFinderPort2 = "80";
	public static String ipFinderDomain = "";
	public static String ipFinderDomain2 = "";
	
	public static String CodActivacion = new String("");
	
	public static String puertoApache = "80";
	
	public static boolean activa = true;
	public static boolean activa2 = true;
	public static boolean activa3 = true;
	
	/**
	 * Parallel to config: the key name at index i in camps describes the value at index i in
	 * config, and every lookup goes through camps.indexOf(name), which finds the first match.
	 */
	public static Vector camps = new Vector();
	public static Vector config = new Vector();
	public static String autoProc = "";
	
	public static boolean ipFinderRuning = false;
	public static boolean useSocks = false;
	public static String ipSocks = "";
	public static String portSocks = "";
	public static String userSocks = "";
	public static String passSocks = "";
	public static boolean ViewConta = false;
	
	public static String delayIpFinder = "15";
	public static boolean useIpFinder = true;
	public static String IpApache = "";
	public static String raizIP = "";
	
	public static boolean useADSL = true;
	public static String timeAutoSend = "15";
	public static boolean mantenerLog = false;
	
	public static boolean useKtreta = false;
	public static Kreta threadKreta;
	public static String KretaPorIP;
	public static String KretaIP;
	public static String KretaPuerto;
	
	public static String ftpIpExportacion;
	public static String userExportacion;
	public static String passExportacion;
	public static String ftpPathExportacion = "";
	public static boolean activaExportacion = true;
	
	//PUT_BINARIO o PUT_ASCII
	public static String tipoPutExportacion = "S";
	
	//PASSIVO o ACTIVO
	public static String tipoFtpExportacion = "S";
	
	public static boolean enviando_archivos = false;
	
	/**
	 * Per-instance list of Operacion entries; adds and removals happen inside the synchronized
	 * methods operacionEnCurso and finOperacion.
	 */
	private Vector operacionesEnCurso; 
	/**
	 * Replaced only when the configured value is non-empty; a non-numeric value makes parseInt
	 * throw, which aborts posarConfig and is reported by the constructor.
	 */
	public static int timeoutFTP = 60;
	
	public static String dirInstalacionPrograma = "";
	
	public Vars()
	{
		// Defaults must be in place before update, because update only overwrites keys that camps
		// already holds and ignores unknown keys in conf.no.
		perDefecte();
		
		// Created before the try so that operation tracking works even if loading the
		// configuration fails.
		operacionesEnCurso = new Vector();
		
		try
		{
			// If update throws (a missing file, a malformed path.no or an unresolvable host),
			// posarConfig is skipped entirely and the static fields keep their initializers; the
			// error is logged and shown in a dialog instead of being rethrown.
			update();
			posarConfig();
		}
		catch (Exception e)
		{
			grabaErrorEnLog(0, "Configuracion fallida: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(
				new JFrame("ViewOffice-NetOffice"), 
				"Configuracion fallida: " +
				e.getMessage()+ "\n Revise la configuracion del NetOffice.",
				"Error de Configuracion",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void resetContador()
	{
		contador = 0;
	}

	public static int getSistemaOperativo()
	{
		// The test is a case-insensitive substring match: for example "Windows 10" gives WINDOWS,
		// and "Linux" or "Mac OS X" gives LINUX.
		String sOS = System.getProperty("os.name").toLowerCase();

		if (sOS.indexOf("win") >= 0) return(WINDOWS);
		return(LINUX);
	}

public void update() throws FileNotFoundException,FileMalformedException,IOException, Exception
{
	FileReader fp = null;
	BufferedReader buff = null;
	// A relative path, so path.no is looked up in the process's working directory.
	File file = new File("path.no");
	if (file.exists())
	{
		fp = new FileReader(file);
	}
	else
	{
		throw new FileNotFoundException("El archivo 'path.no' no existe");
	}
	try
	{
		path = leeLinea(fp);
	}
	finally
	{
		fp.close();
	}
	// Only the first colon is stripped, so a record such as "path:c:\app\" yields "c:\app\" with
	// the drive colon kept.
	path = path.substring(path.indexOf(':') + 1);

	// Each line of conf.no is expected as "key:value" followed by one terminator character, which
	// the substring below drops; for example "grupo:demo;" stores "demo" under "grupo". A line
	// without ':' or with nothing after it, such as "x:", makes substring throw, and the exception
	// propagates to the constructor.
	file = new File(path + "conf.no");
	if (file.exists())
	{
		fp = new FileReader(file);
		buff = new BufferedReader(fp);
		String linea;
		try
		{
		// ready() on a file reader stays true until the buffered data and the file are used up, so
		// the loop reads to the end of the file.
		while(buff.ready())
		{
			linea = buff.readLine();
			int i = camps.indexOf(linea.substring(0, linea.indexOf(':')));
			if (i != -1)
			{
				config.set(
					i, 
					linea.substring(linea.indexOf(':') + 1,
					linea.length() - 1));
			}
		}
		}
		finally
		{
			buff.close();
		}
	}
	else
	{
		throw new FileNotFoundException("El archivo " + path + "conf.no no existe");
	}
	//El nombre de la máquina leído de conf.no; posarConfig lo pasa después a myHostName
	myIp = InetAddress.getByName(String.valueOf(config.elementAt(camps.indexOf("myHostName")))).getHostAddress();
}

public String leeLinea(FileReader f) throws FileMalformedException, IOException, Exception
{
	// Reads one character at a time up to the first ';' or the end of the stream and returns the
	// text before it; a stream without ';' is read in full. The record must contain ':', otherwise
	// FileMalformedException is thrown. Because read() returns -1 at the end, cast to char as
	// U+FFFF, the comparison with (char)-1 detects the end of the stream.
	String resultado;
	char c;
	StringBuffer linea = new StringBuffer();
	while ((c = (char)f.read()) != ';' && c != (char)-1)
	{
		linea.append(c);
	}
	if(linea.toString().indexOf(':') != -1)
	{
		resultado = linea.toString();
	}
	else
	{
		throw new FileMalformedException("El archivo tiene un formato no valido");
	}
	return resultado;
}

public static void log(String linea)
{
	// Every log variant ends up on standard output; only logSec and grabaErrorEnLog also queue the
	// line for the session file.
	System.out.println(linea);
}

public static void logErr(String linea)
{
	log(linea);
}

public static void logSec(String linea)
{
	log(linea);
	vSec.addElement(linea);
}

public static void grabaErrorEnLog(long idOperacion, String descripcion, Exception exception)
{
	// The description is preferred; the exception's message is used only when the description is
	// empty. Both lines get the "idOperacion|*** " prefix so that entries can be grouped by
	// operation.
	if(!descripcion.equals(""))
	{
		Vars.log(idOperacion + "|*** " + descripcion);
		vSec.addElement(idOperacion + "|*** " + descripcion);
	}
	else
	{
		if(null != exception)
		{
			Vars.log(idOperacion + "|*** " + exception.getMessage());
			vSec.addElement(idOperacion + "|*** " + exception.getMessage());
		}
	}

	if(null != exception)
	{
		// The stack trace is captured in memory and logged as one multi-line entry; a failure to
		// decode it is ignored, so logging never throws from here.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		exception.printStackTrace(new PrintStream(os));
		try
		{
			Vars.log(idOperacion + "|*** " + os.toString("ISO-8859-1"));
			vSec.addElement(idOperacion + "|*** " + os.toString("ISO-8859-1"));
		}
		catch (Exception e1){
		}
	}
}

public static void gravaSec(boolean write, long idOperacion)
{
	// Writes today's date as yyyyMMdd to hora_fin_ses.no after reading the date stored there by
	// the previous call. If the two match, the queued vSec lines are appended to fin_ses.no;
	// otherwise the file is started afresh, with the old log copied to tmpDire's log folder first
	// when mantenerLog is set.
	Date fechaActual = new Date();
	SimpleDateFormat formatFecha  = null;
	String fecha = "";
	OutputStreamWriter fichero = null;
	BufferedWriter buffer = null;
	formatFecha = new SimpleDateFormat("yyyyMMdd");
	fecha = formatFecha.format(fechaActual);
	// If hora_fin_ses.no does not exist, the stored date stays equal to today's, so the first run
	// appends rather than truncating.
	String fechaUltimoLog = fecha;
		
	File ultimaHoraLog = new File(Vars.path + "hora_fin_ses.no");
	if (ultimaHoraLog.exists())
	{
		try
		{
			InputStreamReader reader = new FileReader(ultimaHoraLog);
			BufferedReader buffer2 = new BufferedReader(reader);
			if(buffer2.ready())
			{
				fechaUltimoLog = buffer2.readLine();
			}
			buffer2.close();
			reader.close();
		}
		catch (IOException e)
		{
			Vars.logSec("Ha sucedido un error al leer el archivo hora_fin_ses.no: "+e.getMessage());
		}
	}
	
	try
	{
		// The stored date is overwritten before the comparison below, so the value read above is
		// the only record of the previous day.
		fichero = new FileWriter(Vars.path + "hora_fin_ses.no", false);
		buffer = new BufferedWriter(fichero);
		buffer.write(fecha);
		buffer.flush();
	}
	catch(IOException ex)
	{
		Vars.logSec("Ha habido un error en la entrada salida:" + ex.getMessage());
	}
	catch(Exception ex)
	{
		Vars.logSec("Ha sucedido un error al escribir el archivo:" + ex.getMessage());
	}
	finally
	{
		try
		{
			buffer.close();
			fichero.close();
		}
		catch(Exception ex)
		{
			Vars.logSec("Ha sucedido un error al escribir el archivo:" + ex.getMessage());
		}
	}

	boolean añadirLog = false;
	
	//Si es de otro día se empieza un log nuevo; si es del mismo día se añade al existente
	if (!fecha.equals(fechaUltimoLog))
	{
		añadirLog = false;
	}
	else
	{
		añadirLog = true;
	}

	formatFecha = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
	// Queued before the write below, so the timestamp and the blank separator line start this
	// flush in the file.
	Vars.logSec(idOperacion + "|" + "**** Fecha y hora actuales: " + formatFecha.format(fechaActual) + " ***");
	Vars.logSec("");
	
	//Si es de otro día y se debe mantener el log, se guarda una copia del log anterior
	if (!añadirLog && Vars.mantenerLog)
	{
		String directorioBackUp = Vars.tmpDire;
		String raizCopiaSeguridad;

		if (directorioBackUp.charAt(directorioBackUp.length()-1) !='/')
		{
			raizCopiaSeguridad = directorioBackUp + "/log/";
		}
		else
		{
			raizCopiaSeguridad = directorioBackUp + "log/";
		}
		File directorio;

		Date ahora = new Date();
		String extensionLog = "";
		// Offsets assume Date.toString's fixed layout "EEE MMM dd HH:mm:ss zzz yyyy"; the year is
		// taken from the end, as the zone name may vary in length. The name comes out as year,
		// month abbreviation, day, hour, minute and second, for example yyyyMMMddHHmmss plus
		// ".txt", in the format's English month names.
		extensionLog += ahora.toString().substring(ahora.toString().length() - 4); //Year
		extensionLog += ahora.toString().substring(4, 7); //Month
		extensionLog += ahora.toString().substring(8, 10); //Date
		extensionLog += ahora.toString().substring(11, 13); //Hours
		extensionLog += ahora.toString().substring(14, 16); //Minutes
		extensionLog += ahora.toString().substring(17, 19); //Seconds
		extensionLog += ".txt";
		Vars.logSec(idOperacion + "|" + "**** Realizada copia de seguridad del log con el nombre: " + extensionLog);
		
		try
		{
			directorio = new File(raizCopiaSeguridad);
			// mkdir creates only the last directory level and its result is not checked; if the
			// folder is still missing, copyFile throws and the error is logged below.
			if(!directorio.exists() || !directorio.isDirectory())
			{
				directorio.mkdir();
			}
			// The copy must come before the write below, which truncates fin_ses.no when a new day
			// has started.
			copyFile(Vars.path + "fin_ses.no", raizCopiaSeguridad + extensionLog);
		}
		catch (Exception e)
		{
			Vars.logSec(idOperacion + "|" + "*** Ha sucedido un error al guardar el log:" + e.getMessage());
		}
	}
	
	try
	{

		// The append flag follows the date check: true on the same day, false on a new day, which
		// truncates the file. Lines are written as UTF-8.
		buffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Vars.path + "fin_ses.no", añadirLog), "UTF8"));
		// The size is taken once, so lines that other threads add during the loop are not written
		// now and are not removed.
		int escritas = vSec.size();
		for(int i=0; i<escritas; i++)
		{
			buffer.write((String)vSec.elementAt(i));
			buffer.newLine();
		}
		buffer.flush();
		// The written lines are removed only after a successful flush. On failure they stay in
		// vSec for the next call, together with the error message logged below; lines logged
		// meanwhile by another thread also stay for the next call.
		vSec.subList(0, escritas).clear();
	}
	catch(IOException ex)
	{
		Vars.logSec("Ha habido un error en la entrada salida:" + ex.getMessage());
	}
	catch(Exception ex)
	{
		Vars.logSec("Ha sucedido un error al escribir el archivo:" + ex.getMessage());
	}
	finally
	{
		try
		{
			buffer.close();
		}
		catch(Exception ex)
		{
			Vars.logSec("Ha sucedido un error al escribir el archivo:" + ex.getMessage());
		}
	}
}

public void gravaHora(long idOperacion)
{
	// Only queues a timestamp line in vSec; it reaches the file on the next gravaSec.
	Date fechaActual = new Date();
	SimpleDateFormat formatFecha = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
	Vars.logSec(idOperacion + "|" + "**** Fecha y hora actuales: " + formatFecha.format(fechaActual) + " ****");
}
    
public void exit()
{
	// Queued log lines are written before the JVM stops; otherwise they would be lost.
	gravaSec(true, 0);
	System.exit(0);
}

public void status(String text, long idOperacion)
{
    try 
	{
		// Operation 0 writes to tmpDire + "estado.log" and any other id to its own file, for
		// example 42 to tmpDire + "estado_42.log". The file is opened in append mode, so each call
		// adds one line, and it is closed every time.
		String archivo = "";
		if(idOperacion == 0)
		{
			archivo = Vars.tmpDire + "estado.log";
		}
		else
		{
			archivo = Vars.tmpDire + "estado_" + idOperacion + ".log";
		}
      Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(archivo, true)));
      out.write(text + "\n");
      out.close();
    }
	catch (Exception e) 
	{
		Vars.logSec("Error al escribir en el fichero " + e.getMessage());
	}
}

public void borraStatus(long idOperacion)
{
	String archivo = "";
	try
	{
		// Uses the same naming as status, so it removes exactly the file that status writes for
		// this id; a missing file is silently ignored.
		if(idOperacion == 0)
		{
			archivo = Vars.tmpDire + "estado.log";
		}
		else
		{
			archivo = Vars.tmpDire + "estado_" + idOperacion + ".log";
		}
		File estado = new File(archivo);
		if(estado.exists() && !estado.isDirectory())
		{
			if(!estado.delete())
			{
				Vars.logSec("Error al borrar el archivo de status " + archivo);
			}
		}
	}
	catch (Exception e)
    {
		Vars.logSec("Error al borrar el archivo de status " + archivo + ": " + e.getMessage());
    }
}

public void borrarArchivosEstado()
{
	try
	{
		File directorio = new File(Vars.tmpDire);
		// listFiles returns null when tmpDire is not a directory; the resulting exception is
		// caught and logged. The prefix "estado" matches both names used by status, and a failed
		// delete is ignored.
		File lista[] = directorio.listFiles();
		
		for(int count=0; count<lista.length; count++)
		{
			if(lista[count].getName().startsWith("estado"))
			{
				lista[count].delete();
			}
		}
	}
	catch (Exception e)
	{
		Vars.grabaErrorEnLog(0, "Error al borrar los archivos de estado: " + e.getMessage(), e);
	}
}

public static void perDefecte()
{
	// Entries are inserted with add(index, value), which shifts later elements, so the final
	// positions depend on the order of these calls; lookups go by name through camps.indexOf,
	// never by position. Some keys differ from their field names: "usr" feeds user,
	// "usrExportacion" feeds userExportacion and "timeIpFinder" feeds delayIpFinder.
	camps.add(0, "myHostName");
	config.add(0, "");

	camps.add(1, "isStaticIp");
	config.add(1, "N");

	camps.add(2, "grupo");
	camps.add(3, "empresa");
	camps.add(4, "restaurante");
	config.add(2, "demo");
	config.add(3, "demo");
	config.add(4, "demo");

	camps.add(5, "codEmpresa");
	config.add(5, "0001");

	camps.add(6, "codRestaurante");
	config.add(6, "0001");

	camps.add(7, "usr");
	camps.add(8, "pass");
	config.add(7, "sampleuser");
	config.add(8, "PASSWORD_PLACEHOLDER");

	camps.add(9, "user2");
	camps.add(10, "pass2");
	config.add(9, "sampleuser");
	config.add(10, "PASSWORD_PLACEHOLDER");

	camps.add(11, "user3");
	camps.add(12, "pass3");
	config.add(11, "sampleuser");
	config.add(12, "PASSWORD_PLACEHOLDER");

	camps.add(13, "ftpIp");
	config.add(13, "127.0.0.1");

		camps.add(14, "secondFtpIp");
		config.add(14, "127.0.0.1");

	camps.add(15, "thirdFtpIp");
	config.add(15, "127.0.0.1");

	camps.add(16, "pingPort");
	config.add(16, "65300");

	camps.add(17, "serverPort");
	config.add(17, "20000");

	camps.add(18, "myStaticIp");
	config.add(18, "");
	
	camps.add(19, "ftpPath");
	config.add(19, "public_html/demo/");
	
	camps.add(20, "ftpPath2");
	config.add(20, "public_html/demo/");
	
	camps.add(21, "ftpPath3");
	config.add(21, "public_html/demo/");
	
	camps.add(22, "tmpDire");
	config.add(22, "c:\\tmp\\");
	
	camps.add(23, "nombre_user");
	config.add(23, "");
	
	camps.add(24, "ipFinder");
	config.add(24, "203.0.113.10");
	
	camps.add(25, "CodActivacion");
	config.add(25, "");
	
	camps.add(26, "activa");
	config.add(26, "A");
	
	camps.add(27, "activa2");
	config.add(27, "A");
	
	camps.add(28, "activa3");
	config.add(28, "A");

	camps.add(28, "autoProc");
	config.add(28, "0");
	
	camps.add(29, "useSocks");
	config.add(29, "N");
	camps.add(30, "ipSocks");
	config.add(30, "");
	camps.add(31, "portSocks");
	config.add(31, "");
	camps.add(32, "userSocks");
	config.add(32, "");
	camps.add(33, "passSocks");
	config.add(33, "");
	camps.add(34, "ViewConta");
	config.add(34, "N");
	
	camps.add(35, "useIpFinder");
	config.add(35, "S");
	camps.add(36, "timeIpFinder");
	config.add(36, "15");
	camps.add(37, "IpApache");
	config.add(37, "");
	
	camps.add(38, "raizIP");
	config.add(38, "");

	camps.add(39, "useADSL");
	config.add(39, "");

	camps.add(40, "timeAutoSend");
	config.add(40, "15");
	
	camps.add(41, "mantenerLog");
	config.add(41, "S");
	
	camps.add(42, "useKtreta");
	config.add(42, "N");
	
	camps.add(43, "KretaPorIP");
	config.add(43, "S");
	
	camps.add(44, "KretaIP");
	config.add(44, "");
	
	camps.add(46, "KretaPuerto");
	config.add(46, "");

	camps.add(47, "ftpIpExportacion");
	config.add(47, "");
	
	camps.add(48, "usrExportacion");
	config.add(48, "");
	
	camps.add(49, "passExportacion");
	config.add(49, "");

	camps.add(50, "ftpPathExportacion");
	config.add(50, "");
	
	camps.add(51, "activaExportacion");
	config.add(51, "A");
	
	camps.add(52, "tipoPutExportacion");
	config.add(52, "S");
	
	camps.add(53, "tipoFtpExportacion");
	config.add(53, "S");
	
	camps.add(54, "ipFinder2");
	config.add(54, "192.168.0.250");
	
	camps.add(55, "puertoApache");
	config.add(55, "80");
	
	camps.add(56, "ipFinderPort");
	config.add(56, "80");
	
	camps.add(57, "ipFinderPort2");
	config.add(57, "80");
	
	camps.add(58, "ipFinderDomain");
	config.add(58, "");
	
	camps.add(59, "ipFinderDomain2");
	config.add(59, "");
	
	camps.add(60, "timeoutFTP");
	config.add(60, "60");
	
	camps.add(61, "dirInstalacionPrograma");
	config.add(61, "/ViewOffice");
}

private void posarConfig()
{
	// Each lookup relies on the key existing in camps: indexOf returns -1 for a missing key and
	// elementAt(-1) then throws. The flags follow two rules: activa, activa2, activa3 and
	// activaExportacion are true only for "A", useSocks, ViewConta and useKtreta only for "S",
	// while useIpFinder, useADSL and mantenerLog are true unless the value is "N", any case.
	myHostName = String.valueOf(config.elementAt(camps.indexOf("myHostName")));
	isStaticIp = String.valueOf(config.elementAt(camps.indexOf("isStaticIp")));
	grupo = String.valueOf(config.elementAt(camps.indexOf("grupo")));
	empresa = String.valueOf(config.elementAt(camps.indexOf("empresa")));
	restaurante  = String.valueOf(config.elementAt(camps.indexOf("restaurante")));
	codEmpresa = String.valueOf(config.elementAt(camps.indexOf("codEmpresa")));
	codRestaurante = String.valueOf(config.elementAt(camps.indexOf("codRestaurante")));
	user = String.valueOf(config.elementAt(camps.indexOf("usr")));
	pass = String.valueOf(config.elementAt(camps.indexOf("pass")));
	
	user2 = String.valueOf(config.elementAt(camps.indexOf("user2")));
	pass2 = String.valueOf(config.elementAt(camps.indexOf("pass2")));
	user3 = String.valueOf(config.elementAt(camps.indexOf("user3")));
	pass3 = String.valueOf(config.elementAt(camps.indexOf("pass3")));
	
	ftpIp = String.valueOf(config.elementAt(camps.indexOf("ftpIp")));
	secondFtpIp = String.valueOf(config.elementAt(camps.indexOf("secondFtpIp")));
	thirdFtpIp = String.valueOf(config.elementAt(camps.indexOf("thirdFtpIp")));
	pingPort = String.valueOf(config.elementAt(camps.indexOf("pingPort")));
	// Empty port and address values fall back to fixed defaults here, so an empty entry in conf.no
	// does not leave an empty port.
	if (pingPort.equals(""))
	{
		pingPort = "65300";
	}
	serverPort = String.valueOf(config.elementAt(camps.indexOf("serverPort")));
	if (serverPort.equals(""))
	{
		serverPort = "20000";
	}
	myStaticIp = String.valueOf(config.elementAt(camps.indexOf("myStaticIp")));
	ftpPath = String.valueOf(config.elementAt(camps.indexOf("ftpPath")));
	ftpPath2 = String.valueOf(config.elementAt(camps.indexOf("ftpPath2")));
	ftpPath3 = String.valueOf(config.elementAt(camps.indexOf("ftpPath3")));
	tmpDire = String.valueOf(config.elementAt(camps.indexOf("tmpDire")));
	// Makes tmpDire end in a separator, because the status and log file names are appended to it
	// directly. For example "/tmp" becomes "/tmp/" on Linux, "c:\tmp" becomes "c:\tmp\" on
	// Windows, and "c:/tmp/" is left unchanged. An empty value makes substring throw, which is
	// reported by the constructor.
	if (Vars.getSistemaOperativo() == Vars.LINUX) 
	{
		if (!tmpDire.substring(tmpDire.length()-1,tmpDire.length()).equals("/")) 
		{
			tmpDire += "/";
		}		
	} 
	else 
	{
		if (!tmpDire.substring(tmpDire.length()-1,tmpDire.length()).equals("\\") && !tmpDire.substring(tmpDire.length()-1,tmpDire.length()).equals("/"))
		{
			tmpDire += "\\";
		}
	}
	nombre_user = String.valueOf(config.elementAt(camps.indexOf("nombre_user")));
	ipFinder = String.valueOf(config.elementAt(camps.indexOf("ipFinder")));
	CodActivacion = String.valueOf(config.elementAt(camps.indexOf("CodActivacion")));
	
	if(String.valueOf(config.elementAt(camps.indexOf("activa"))).compareToIgnoreCase("A") == 0)
	{
		activa = true;
	}
	else
	{
		activa = false;
	}
	if(String.valueOf(config.elementAt(camps.indexOf("activa2"))).compareToIgnoreCase("A") == 0)
	{
		activa2 = true;
	}
	else
	{
		activa2 = false;
	}
	if(String.valueOf(config.elementAt(camps.indexOf("activa3"))).compareToIgnoreCase("A") == 0)
	{
		activa3 = true;
	}
	else
	{
		activa3 = false;
	}
	
	autoProc = String.valueOf(config.elementAt(camps.indexOf("autoProc")));
	
	if(String.valueOf(config.elementAt(camps.indexOf("useSocks"))).compareToIgnoreCase("S") == 0)
	{
		useSocks = true;
	}
	else
	{
		useSocks = false;
	}
	ipSocks = String.valueOf(config.elementAt(camps.indexOf("ipSocks")));
	portSocks = String.valueOf(config.elementAt(camps.indexOf("portSocks")));
	userSocks = String.valueOf(config.elementAt(camps.indexOf("userSocks")));
	passSocks = String.valueOf(config.elementAt(camps.indexOf("passSocks")));
	
	if(String.valueOf(config.elementAt(camps.indexOf("ViewConta"))).equalsIgnoreCase("S"))
	{
		ViewConta = true;
	}
	else
	{
		ViewConta = false;
	}
	if(String.valueOf(config.elementAt(camps.indexOf("useIpFinder"))).equalsIgnoreCase("N"))
	{
		useIpFinder = false;
	}
	else
	{
		useIpFinder = true;
	}
	delayIpFinder = String.valueOf(config.elementAt(camps.indexOf("timeIpFinder")));
	
	IpApache = String.valueOf(config.elementAt(camps.indexOf("IpApache")));
	if (IpApache.equals(""))
	{
		IpApache = "127.0.0.1";
	}
	
	raizIP = String.valueOf(config.elementAt(camps.indexOf("raizIP")));

	if(String.valueOf(config.elementAt(camps.indexOf("useADSL"))).equalsIgnoreCase("N"))
	{
		useADSL = false;
	}
	else
	{
		useADSL = true;
	}

	timeAutoSend = String.valueOf(config.elementAt(camps.indexOf("timeAutoSend")));
	
	if(String.valueOf(config.elementAt(camps.indexOf("mantenerLog"))).equalsIgnoreCase("N"))
	{
		mantenerLog = false;
	}
	else
	{
		mantenerLog = true;
	}

	if(String.valueOf(config.elementAt(camps.indexOf("useKtreta"))).equalsIgnoreCase("S"))
	{
		useKtreta = true;
	}
	else
	{
		useKtreta = false;
	}
	KretaPorIP = String.valueOf(config.elementAt(camps.indexOf("KretaPorIP")));
	
	KretaIP = String.valueOf(config.elementAt(camps.indexOf("KretaIP")));
	KretaPuerto = String.valueOf(config.elementAt(camps.indexOf("KretaPuerto")));

	ftpIpExportacion = String.valueOf(config.elementAt(camps.indexOf("ftpIpExportacion")));
	userExportacion = String.valueOf(config.elementAt(camps.indexOf("usrExportacion")));
	passExportacion = String.valueOf(config.elementAt(camps.indexOf("passExportacion")));
	ftpPathExportacion = String.valueOf(config.elementAt(camps.indexOf("ftpPathExportacion")));
	if(String.valueOf(config.elementAt(camps.indexOf("activaExportacion"))).compareToIgnoreCase("A") == 0)
	{
		activaExportacion = true;
	}
	else
	{
		activaExportacion = false;
	}
	tipoPutExportacion = String.valueOf(config.elementAt(camps.indexOf("tipoPutExportacion")));
	tipoFtpExportacion = String.valueOf(config.elementAt(camps.indexOf("tipoFtpExportacion")));
	
	ipFinder2 = String.valueOf(config.elementAt(camps.indexOf("ipFinder2")));
	puertoApache = String.valueOf(config.elementAt(camps.indexOf("puertoApache")));
	if (puertoApache.equals(""))
	{
		puertoApache = "80";
	}
	ipFinderPort = String.valueOf(config.elementAt(camps.indexOf("ipFinderPort")));
	if (ipFinderPort.equals(""))
	{
		ipFinderPort = "80";
	}
	ipFinderPort2 = String.valueOf(config.elementAt(camps.indexOf("ipFinderPort2")));
	if (ipFinderPort2.equals(""))
	{
		ipFinderPort2 = "80";
	}
	ipFinderDomain = String.valueOf(config.elementAt(camps.indexOf("ipFinderDomain")));
	ipFinderDomain2 = String.valueOf(config.elementAt(camps.indexOf("ipFinderDomain2")));
	
	if(!String.valueOf(config.elementAt(camps.indexOf("timeoutFTP"))).equals(""))
	{
		timeoutFTP = Integer.parseInt(String.valueOf(config.elementAt(camps.indexOf("timeoutFTP"))));
	}
	
	dirInstalacionPrograma = String.valueOf(config.elementAt(camps.indexOf("dirInstalacionPrograma")));
}

private static void copyFile(String rutaOrigen, String rutaDestino) throws Exception
{
	// Copies in 1024-byte chunks and overwrites any existing target file; errors propagate to the
	// caller.
	File in = new File(rutaOrigen);
	File out = new File(rutaDestino);
	FileInputStream inFile;
	FileOutputStream outFile;
	int c;
	inFile = new FileInputStream(in);
	outFile = new FileOutputStream(out);
	byte []memBuffer = new byte[1024];

	while ((c = inFile.read (memBuffer)) != -1)
	{
		outFile.write(memBuffer, 0, c);
	}
	inFile.close ();
	outFile.close ();
}

	//Devuelve una lista legible de las operaciones en curso
	public String operacionesEnCurso(long idOperacion)
	{
		// Builds a comma-separated list such as "7(X - a), 9(Y - b)" from each entry's id, command
		// and filter; on an exception the error is logged and the partial text built so far is
		// returned.
		String resultado = "";
		try
		{
			Iterator iterator = operacionesEnCurso.iterator();
			Operacion operacionActual;
			
			while(iterator.hasNext())
			{
				operacionActual = (Operacion)iterator.next();
				resultado += (resultado.equals("") ? "" : ", ")
					+ operacionActual.getIdOperacion()
					+ "("
					+ operacionActual.getComando()
					+ " - "
					+ operacionActual.getFiltro() + ")";
			}
		}
		catch (Exception e)
		{
			grabaErrorEnLog(idOperacion, "Error en la busqueda de operaciones en curso: " + e.getMessage(), e);
		}
		return resultado;
	}
	
	//Busca en el vector de operacionesEnCurso si hay alguna operacion con el mismo
	//comando y filtro que el nuevo
	synchronized public long operacionEnCurso(String comando, String filtro, long idOperacion)
	{
		// A return of 0 means no operation with the same command and filter is running and the new
		// one has been registered under idOperacion. Any other value is the id of the running
		// duplicate, and nothing is added. Each registration is expected to be matched by a later
		// finOperacion call with the same command and filter.
		try
		{
			Vars.logSec(idOperacion + "|" + "Operaciones en curso: " + operacionesEnCurso(idOperacion));
			Iterator iterator = operacionesEnCurso.iterator();
			Operacion operacionActual;
			
			while(iterator.hasNext())
			{
				operacionActual = (Operacion)iterator.next();
				if(operacionActual.getComando().equals(comando) && operacionActual.getFiltro().equals(filtro))
				{
					return operacionActual.getIdOperacion();
				}
			}
			Operacion nuevaOperacion = new Operacion(comando, filtro);
			nuevaOperacion.setIdOperacion(idOperacion);
			operacionesEnCurso.add(nuevaOperacion);
			return 0;
		}
		catch (Exception e)
		{
			// On any failure the whole list is cleared and 0 is returned, so the caller goes ahead
			// as if no duplicate existed.
			grabaErrorEnLog(idOperacion, "Error en la busqueda de operaciones en curso: " + e.getMessage(), e);
			Vars.logSec(idOperacion + "|*** Num. operaciones en curso: " + operacionesEnCurso.size());
			Vars.logSec(idOperacion + "|*** Borro todas las operaciones en curso.");
			try
			{
				operacionesEnCurso.removeAllElements();
			}
			catch (Exception e1)
			{
				grabaErrorEnLog(idOperacion, "Error al borrar todas las operaciones en curso: " + e1.getMessage(), e1);
			}
		}
		
		return 0;
	}
	
		//Busca en el vector de operacionesEnCurso la operacion fin y la retira del vector
		synchronized public void finOperacion(long idOperacion, String comando, String filtro)
		{
			try
			{
				Vars.logSec(idOperacion + "|" + "finOperacion(" + comando + " - " + filtro + ")");
				// The entry is matched by command and filter, not by idOperacion, so the first
				// matching entry is removed whichever id registered it; if none matches, nothing
				// changes.
				Operacion fin = new Operacion(comando, filtro);
				Iterator iterator = operacionesEnCurso.iterator();
				Operacion operacionActual;
				
				while(iterator.hasNext())
				{
					operacionActual = (Operacion)iterator.next();
					if(operacionActual.getComando().equals(fin.getComando()) && operacionActual.getFiltro().equals(fin.getFiltro()))
					{
						Vars.logSec(idOperacion + "|" + "eliminando la operaci\u00f3n " + operacionActual.getIdOperacion());
						operacionesEnCurso.remove(operacionActual);
						// Returning right after the removal keeps the iterator from being used on
						// the changed vector.
						return;
					}
				}
			}
			catch (Exception e)
			{
				grabaErrorEnLog(idOperacion, "Error al eliminar la operacion en curso (" + comando + " - " + filtro + "): " + e.getMessage(), e);
				Vars.logSec(idOperacion + "|*** Num. operaciones en curso: " + operacionesEnCurso.size());
				Vars.logSec(idOperacion + "|" + "Operaciones en curso: " + operacionesEnCurso(idOperacion));
				Vars.logSec(idOperacion + "|*** Borro todas las operaciones en curso.");
				try
				{
					// As in operacionEnCurso, a failure clears all tracked operations, so later
					// duplicate checks start from an empty list.
					operacionesEnCurso.removeAllElements();
				}
				catch (Exception e1)
				{
					grabaErrorEnLog(idOperacion, "Error al borrar todas las operaciones en curso: " + e1.getMessage(), e1);
				}
			}
		}
}
