/*
 * Runs one conversion on its own thread: run() configures a Processor with the conversion's
 * arguments and processes the input file into the output file, moving a ConversionStatus from
 * CREATED to RUNNING and then to DONE, CANCELED or FAILED. Progress goes to the caller's monitor
 * through a wrapper that also checks the stop flag, which requestStop() sets from another thread;
 * kill() is the forced alternative.
 */
package com.obdelio.w2x_app;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.processor.Processor;

import java.io.File;

final class ConvertThread extends Thread {
    public final Conversion conversion;
    public final File inputFile;
    public final File outputFile;
    public final ProgressMonitor progressMonitor;
    
    private ConversionStatus conversionStatus;
    
    /**
     * Volatile because requestStop() writes it on another thread while the wrapper monitor reads
     * it during processing.
     */
    private volatile boolean stopRequested = false;
    
    public ConvertThread(Conversion conversion,
                         File inputFile, File outputFile,
                         ProgressMonitor progressMonitor) {
        this.conversion = conversion;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.progressMonitor = progressMonitor;
        
        this.conversionStatus = ConversionStatus.CREATED;
    }
    
    public void run() {
        conversionStatus = ConversionStatus.RUNNING;
        
        // Use the application's class loader as the context class loader.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        
        progressMonitor.start();
        
        boolean configured = false;
        
        // The wrapper's start and stop do nothing, so the outer monitor is started and stopped
        // only by run() itself; each report returns false as soon as stopRequested is set, even if
        // the outer monitor would continue.
        ProgressMonitor hiddenProgressMonitor = new ProgressMonitor() {
            @Override
            public void start() {
                // NOP
            }
            
            @Override
            public boolean message(String message,
                                   Console.MessageType messageType) {
                return progressMonitor.message(message, messageType) && !stopRequested;
            }
            
            @Override
            public boolean stepCount(int total) {
                return progressMonitor.stepCount(total) && !stopRequested;
            }
    
            @Override
            public boolean step(int increment) {
                return progressMonitor.step(increment) && !stopRequested;
            }
            
            @Override
            public void stop() {
                // NOP
            }
        };
        
        try {
            Processor processor = new Processor();
            processor.configure(conversion.args);
            // From here on, an exception comes from processing rather than from configuration.
            configured = true;
            
            Object stats =
                processor.process(inputFile, outputFile, hiddenProgressMonitor);
            
            // A null result from process() is taken as a cancellation rather than a failure.
            if (stats == null) {
                conversionStatus = ConversionStatus.CANCELED;
            } else {
                conversionStatus = ConversionStatus.DONE;
            }
        } catch (Exception e) {
            // Only a configuration failure is reported here, as an error through the outer
            // monitor; a processing exception only sets FAILED.
            if (!configured) {
                progressMonitor.message(Msg.msg("configurationFailed", ThrowableUtil.reason(e)),
                                        Console.MessageType.ERROR);
            }
            
            conversionStatus = ConversionStatus.FAILED;
        } finally {
            // Runs on every outcome, so the monitor started above is always stopped.
            progressMonitor.stop();
        }
    }
    
    public ConversionStatus getStatus() {
        return conversionStatus;
    }
    
    /**
     * Asks the conversion to stop: the next time it reports its progress,
     * it is canceled.
     */
    public void requestStop() {
        stopRequested = true;
    }
    
    /**
     * Stops the thread at once, for a conversion which does not stop when
     * asked to.
     */
    @SuppressWarnings("removal")
    public void kill() {
        try {
            stop();
        } catch (UnsupportedOperationException e) {
            // Java 20 and later: the conversion can only be interrupted.
            interrupt();
        }
        // The status becomes CANCELED at once, without waiting for the thread to end.
        conversionStatus = ConversionStatus.CANCELED;
    }
}
