package garmetix.requestserver;

import java.io.File;

import garmetix.directory.DirectoryDeleter;

public class ExecutionFinalizerAndDeleter extends DirectoryDeleter {

    private int stateToNotify;
    private ProblemExecution execution;

    public ExecutionFinalizerAndDeleter(int stateToNotify, String name, ProblemExecution execution, File directory) {
        super(name, directory);
        this.stateToNotify = stateToNotify;
        this.execution = execution;
    }

    /**
     * Statistics files are closed before the directory is deleted, because open files cannot be
     * deleted. If closing fails, deletion and notification still run exactly as on the normal
     * path.
     */
    public void run() {

        try {
            execution.closeAllResources(); // cerrar ficheros de estatísticas
        }
        catch (Throwable t) {
             // eliminar directorio local de la ejecución
            super.run(); // lo tiene que hacer aquí porque sino no se borra una carpeta en la que se guardan los resultados(no se puede borrar un fichero u otra cosa que está abierto)
            // notify requires holding the execution monitor. An execution that has not started is
            // removed from the scheduler directly; otherwise its state is set and a waiting thread
            // is woken.
            synchronized(execution) {
                if(!execution.isStarted()) {
                    execution.interrupt();
                    execution.removeExecutionInScheduler(); // eliminar la ejecución directamente en el scheduler
                }
                else {
                    execution.setCurrentState(stateToNotify);
                    execution.notify();
                }
            }
            return;
        }
        super.run(); // lo tiene que hacer aquí porque sino no se borra una carpeta en la que se guardan los resultados(no se puede borrar un fichero u otra cosa que está abierto)
        synchronized(execution) {
            if(!execution.isStarted()) {
                execution.interrupt();
                execution.removeExecutionInScheduler(); // eliminar la ejecución directamente en el scheduler
            }
            else {
                execution.setCurrentState(stateToNotify);
                execution.notify();
            }
        }
    }

}
