import Funciones.AutoProc;
import Funciones.AutoSend;
import Funciones.ComprovarConexion;
import Funciones.ConectionServer;
import Funciones.IpFinder2;
import Funciones.Ping;

import Variables.Vars;

public class NetOffice {

    /**
     * Default Timers run on non-daemon threads, so they keep the program alive after main returns.
     */
    private static java.util.Timer time = new java.util.Timer();
    private static java.util.Timer ipFinderTimer = new java.util.Timer();
    private static java.util.Timer AutoProcTimer = new java.util.Timer();
    private static java.util.Timer AutoSendTimer = new java.util.Timer();
    private static Vars variables;

    public static void main(String[] args) {

        variables = new Vars();
        Vars.logSec("******** INICIANDO PROGRAMA *******");
        variables.borrarArchivosEstado();
        
        /**
         * Hilos de ejecucion asincronicas
         * Vigilante de conexion.
         **/
        ConectionServer server = new ConectionServer(variables);
        Thread t = new Thread(server);
        // Bajamos la prioridad del hilo del servidor.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        // Tarea programada de comprobacion de conexion cada 10 minutos.
        time.schedule(new ComprovarConexion(variables), 0, 600000);

        // Hilo Ping.
        Ping ping = new Ping(variables);
        new Thread(ping).start();

        // Tareas programadas cada autoProc minutos (vacio o 0 las desactiva).
        long autoProc = (Vars.autoProc.compareToIgnoreCase("") == 0 ? 0 : Long.parseLong(Vars.autoProc));
        // A non-numeric value throws NumberFormatException and ends main, and a negative one makes
        // schedule throw. For example, 5 gives 300000 ms.
        if (autoProc != 0) {
            AutoProcTimer.schedule(new AutoProc(variables), 0, (autoProc * 60 * 1000));
            Vars.logSec("******* Iniciado gestor de tareas programadas ****");
        }

        // Envios automaticos cada timeAutoSend minutos (vacio o 0 los desactiva).
        long autoSend = (Vars.timeAutoSend.compareToIgnoreCase("") == 0 ? 0 : Long.parseLong(Vars.timeAutoSend));
        if (autoSend != 0) {
            AutoSendTimer.schedule(new AutoSend(variables), 0, (autoSend * 60 * 1000));
            Vars.logSec("******* Iniciado gestor de envíos automáticos ****");
        }


        // Como los anteriores, vacio o 0 lo desactiva.
        long ipFinder = (Vars.delayIpFinder.compareToIgnoreCase("") == 0 ? 0 : Long.parseLong(Vars.delayIpFinder));
        if (Vars.useIpFinder && ipFinder != 0) {
            ipFinderTimer.schedule(new IpFinder2(variables), 0, (ipFinder * 60 * 1000));
        }
        Vars.logSec("******** PROGRAMA INICIADO CORRECTAMENTE. TODOS LOS HILOS DE EJECUCIÓN ACTIVOS *******");

        // Al detenerse el programa (apagar, final normal o señal de terminación) se graba el final
        // de la sesión.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    new NetOffice().finalize();
                } catch (Throwable e) {
                }
            }
        });

    }

    protected void finalize() throws Throwable {
        Vars.logSec("******** PROGRAMA DETENIDO ********");
        Vars.gravaSec(true, 0);
        super.finalize();
    }
}
