/*
 * Writes the execution's final information, runs the inherited DirectoryZipper work and then
 * closes the execution's resources. It then removes an execution that is not started from the
 * scheduler, or sets the state of a started one and wakes a thread waiting on it.
 */
package garmetix.requestserver;

import java.io.File;

import garmetix.directory.DirectoryZipper;

public class ExecutionFinalizerAndZipper extends DirectoryZipper {

    private int stateToNotify;
    private ProblemExecution execution;

    public ExecutionFinalizerAndZipper(int stateToNotify, String name, char mode, ProblemExecution execution,
                File executionDirectory, File solutionDirectory) {
        // The name is the mode char followed by the directory name, so mode 'f' and directory
        // "exec12" give "fexec12".
        super(name, executionDirectory, solutionDirectory, mode+executionDirectory.getName());
        this.stateToNotify = stateToNotify;
        this.execution = execution;
    }

    public void run() {
        execution.writeFinalInformation();
        super.run();
        execution.closeAllResources(); // cerrar ficheros de estatísticas
        // notify needs the execution's monitor, and holding it keeps the started check and the
        // state change together.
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
