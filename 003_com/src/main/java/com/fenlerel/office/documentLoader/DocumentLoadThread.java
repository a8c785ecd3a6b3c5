/*
 * Runs a subclass's doLoad on this thread and turns the outcome into a listener callback: loaded
 * on normal return, cancelled, or error. Cancellation is cooperative. cancel only sets a volatile
 * flag, and doLoad has to poll it through checkCancelled to stop early.
 */
package com.fenlerel.office.documentLoader;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class DocumentLoadThread extends Thread
{
        protected volatile boolean cancelRequested;
        protected DocumentLoadListener listener;
        
        public DocumentLoadThread(DocumentLoadListener listener){
                this.listener = listener;
        }
        
        public abstract void doLoad() throws IOException, ParserConfigurationException, SAXException;
        
        @Override
        public final void run() {
                try{
                        // Resetting the flag here means a cancel() made before the thread starts
                        // running is discarded.
                        cancelRequested = false;
                        doLoad();
                        listener.onLoaded();
                }
                catch(LoadingCanceledException ex){
                        listener.onCancelled();
                }
                catch(Throwable ex){
                        // Any other failure thrown after cancel() was requested is reported as a
                        // cancellation, not an error.
                        if (cancelRequested){
                                listener.onCancelled();
                        }
                        else{
                                listener.onError(ex);
                        }
                }
        };
        
        public void startLoading(){
                start();
        }

        public void cancel(){
                this.cancelRequested = true; 
        }
        
        /**
         * doLoad implementations call this at points where stopping is acceptable. The exception
         * it throws is mapped to onCancelled by run.
         */
        public void checkCancelled(){
                if(this.cancelRequested) throw new LoadingCanceledException();
        }
        
}
