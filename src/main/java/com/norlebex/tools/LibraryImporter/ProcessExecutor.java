/*
 * Runs one shell command as a child process on its own thread and collects the child's standard
 * output and standard error into two buffers. startExecution starts this thread and spins until
 * run sets processForked to TRUE or FALSE. It then either returns at once (background) or joins
 * the thread and reports the exit code. run chooses bash -c, cmd.exe /c or a plain exec by OS
 * name, and sets live. It starts a console spinner and two reader threads that poll the pipes
 * while live is true, then waits for the child to exit. Finally it clears live and joins the
 * readers, so the buffers are complete when join returns.
 */
package com.norlebex.tools.LibraryImporter;

import com.zenrorel.xmlParser.LibraryImporterResponse;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ProcessExecutor extends Thread{
	/**
	 * Stays -1 until waitFor returns, so it is still -1 after a failed start or an interruption.
	 */
	private int exitCode;
	/**
	 * Volatile because the reader and spinner threads read it; they stop looping once it is false.
	 */
	private volatile boolean live;
	private String processIdentifier;
	/**
	 * Three states: null until run decides, TRUE once exec returned a process, FALSE when exec
	 * threw.
	 */
	private volatile Boolean processForked;
	private String command;
	private String executionError;
	private Process process;
	public static final int EXIT_SUCCESS = 0;	
	/**
	 * StringBuffer is synchronized; the reader threads append to it while callers may read it.
	 */
	private StringBuffer outBuffer, errBuffer;
	private Thread outReader, errReader;
	/**
	 * Lower-cased once at class load, so the substring tests in isUnix and isWindows are
	 * case-free.
	 */
	public static String OS = System.getProperty("os.name").toLowerCase();
	public static String inEclipseStr = System.getProperty("runInEclipse");
	
	public ProcessExecutor(String processIdentifier,String command) {
		this.processForked = null;
		this.executionError = null;
		this.exitCode = -1;
		outBuffer = new StringBuffer();
		errBuffer = new StringBuffer();
		this.processIdentifier = "[" + processIdentifier + "]";
		this.command = command;
	}
	public boolean isLive() {
		return this.live;
	}
	public int getExitCode(){
		return exitCode;
	}
	
	
	 /**
     * Starts the execution of the process
     */
    public LibraryImporterResponse startExecution(boolean background){
    	LibraryImporterResponse response = new LibraryImporterResponse();
    	// A Thread can be started only once, so each instance supports a single startExecution
    	// call; a second call throws IllegalThreadStateException.
    	this.start();
        
        // Busy-waits with yields until run has tried to create the child process.
        while(this.processForked == null){	// Wait till the process is forked
            Thread.yield();
        }
        
        if(processForked) {
        	if(background) {
        		// The success flag is set without a result; callers can later use isLive,
        		// getExitCode and the output getters.
        		response.setSuccess(true);	// If executed in background, assume that spawned process has executed fine
        	} else {
        		try{
                    // join returns only after run has also joined both readers, so the output
                    // buffers are final; an interruption is ignored here.
                    this.join();
                }catch(InterruptedException ie){}
                response.setSuccess(true);
                // The child's exit code, where 0 matches EXIT_SUCCESS; it stays -1 if the wait was
                // interrupted.
                response.setResult(exitCode);
        	}
        } else {
        	// Success is not set, and the message carries the text built in the exec failure
        	// branch.
        	response.setMessage(executionError);
        }
        
        return response;
    }
    
    @Override
	public void run() {
    	// Passing the whole command string to a shell lets pipes and redirects work; the fallback
    	// Runtime.exec(String) splits the command on whitespace instead.
    	try{
			// Start the execution of the process
	            if(isUnix()) 
	            	process = Runtime.getRuntime().exec(new String[]{"bash","-c",command});
	            else if(isWindows())
	            	process = Runtime.getRuntime().exec(new String[]{"cmd.exe","/c",command});
	            else 
	            	process = Runtime.getRuntime().exec(command);
            // Set only after exec returns, so startExecution proceeds once a process exists; live
            // must be true before the readers start, or they could quit on their first empty poll.
            processForked = Boolean.TRUE;
            live = true;

            // The spinner runs unless the runInEclipse property equals "true" in any case.
            boolean inEclipse = ("true").equalsIgnoreCase(inEclipseStr);
            if (!inEclipse) new ProgressWheel().start();
            
            (outReader = new OutStreamReader()).start();
            (errReader = new ErrStreamReader()).start();
            
            // The readers drain both pipes in parallel, so the child cannot stall on a full pipe
            // while this call blocks.
            exitCode = process.waitFor();	// Wait for the process to complete execution
            // A short pause before live is cleared gives the readers time to pick up trailing
            // output.
            Thread.sleep(200);
			
    	} catch(IOException | RuntimeException e) {
    		// RuntimeException also catches argument and permission errors thrown by exec.
    		executionError = " Unable to start child process using command <" + command +">"+", Error: "+ e;
    		System.out.println(executionError);
    		processForked = Boolean.FALSE;
    	} catch(InterruptedException e) {
    		// exec cannot throw InterruptedException, so the flag is already TRUE here; it is set
    		// again so startExecution never keeps waiting.
    		processForked = Boolean.TRUE;
    		System.out.println("[" + processIdentifier +"] : Process Interrupted Externally! "+ e);
    	}
    	// Clearing live lets the spinner stop and lets each reader exit after its next empty poll.
    	live = false;
    	try {	// Let the readers take the last output before the caller reads it
    		// The readers are null when exec failed, because the code never reached the lines that
    		// start them.
    		if (outReader != null) outReader.join();
    		if (errReader != null) errReader.join();
    	} catch(InterruptedException e) {}
	}
    
    /**
     * Stops the execution of the process (Scenario: Force stop)
     */
    public void stopExecutionForcefully() {
    	// Destroys the child only if it is still running; join then waits for run to see the exit
    	// and finish joining the readers.
    	if(process != null && process.isAlive()) {
    		process.destroy();
    	}

        try{
            this.join();
        }catch(InterruptedException ie){
            System.err.println(processIdentifier + ie.toString());
        }

    }

    
    /*
     * 
     * This thread is used to read the output in between the execution
     * of the process. Otherwise the process, and the thread
     * executing it blocks forever
     */
    private class OutStreamReader extends Thread{
    		
    		@Override
            public void run() {
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new BufferedInputStream(process.getInputStream()));
                } catch (Exception e) {                    
                    return;
                }

                try {
                    while (true) {
                        // Polling available() avoids a blocking read, so the loop can check live
                        // between chunks; readFully then takes exactly that many bytes.
                        int available = dis.available();
                        if (available > 0) {
                            byte[] availableData = new byte[available];
                            dis.readFully(availableData);
                            // Bytes are decoded with the platform default charset, one chunk at a
                            // time.
                            outBuffer.append(new String(availableData));
                        } else {
                            // The loop ends only when there is no pending data and live is false,
                            // so bytes still buffered after the exit are read first.
                            if (!live) {
                                break;
                            }
                            try {
                                // A 20 ms poll interval when the pipe is empty.
                                sleep(20);
                            } catch (Exception e) {}
                        } 
                    }
                }catch(Exception e) {
                	// Any read error ends this reader; the text gathered so far stays in
                	// outBuffer.
                	System.out.println(processIdentifier + " Closing OutStreamReader as process is stopped externally." + e);
                }
                
            }
    }
    
    private class ProgressWheel extends Thread {
    	private final char[] progressWheel = { '|', '/', '-', '\\' };
    	
    	@Override
    	public void run() {
    		int counter=0;
    		while(true) {
    			if(!live)
    				break;
    			try {
    				// The leading \r moves back to the start of the line, so each frame overwrites
    				// the last one.
    				System.out.write(("\rExecuting :  " + progressWheel[counter]).getBytes());
    			} catch (IOException e1) {
    				break;
    			}
    			// The counter cycles 0,1,2,3,0, and at 70 ms per frame a full turn takes 280 ms.
    			counter = (counter + 1) % progressWheel.length;
    			try {
    				Thread.sleep(70);
    			} catch (InterruptedException e) {
    			}
    		}
    		
    	}
    }
    
    private class ErrStreamReader extends Thread{
    	@Override
        public void run() {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(process.getErrorStream()));
            } catch (Exception e) {
            	System.out.println("[" + processIdentifier +"] : Failed to open ErrorStream, Error - " + e);
                return;
            }
            try {
                while (true) {
                    int available = dis.available();
                    if (available > 0) {
                        byte[] availableData = new byte[available];
                        dis.readFully(availableData);
                        // Same drain rule as OutStreamReader: read while data is pending, and stop
                        // only when the pipe is empty and live is false.
                        errBuffer.append(new String(availableData));
                    } else {
                        if (!live) {
                            break;
                        }
                        try {
                            sleep(20);
                        } catch (Exception e) {}
                    } 
                }
            }catch(Exception e) {}
        }
    }

	public String getResponseString() {
		// Standard output, a newline, then standard error; for example, output "ok" with no errors
		// gives "ok\n".
		return (outBuffer.toString()) + "\n"+(errBuffer.toString());	
	}
	
	public String getOutputString() {
		return outBuffer.toString();
	}
	
	public String getErrorString() {
		return errBuffer.toString();
	}

	/**
	 * @return Process identifier
	 */
	public String getProcessIdentifier() {
		return processIdentifier;
	}

	public static boolean isUnix() {
		// Matches names such as "linux" through "nux".
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0 );
	}

	public static boolean isWindows() {

		// Matches names such as "windows 10" through "win".
		return (OS.indexOf("win") >= 0);
	}
	
	public static String getAUTOHostOSName() {
		return OS;
	}

}
