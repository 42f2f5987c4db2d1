/*
 * Downloads the registration number on its own thread for the first-start path of
 * getRegistrationNumber, trying up to 5 times on first start and 3 otherwise. Each attempt is a
 * GET with a timeout of 20 and no automatic redirects. A 302 switches the URL to its Location
 * header for the next attempt. A valid number (HTTP 200, at most 38 characters, parses as a long)
 * goes to setRegNumber, which saves it and wakes any waiting caller, and ends the loop. An
 * interrupt, such as the one from shutdownSelf, ends the loop before the next attempt.
 */
package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.http.HTTPEvents;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.pal.util.Misc;

class getRegNumberThread extends Thread {
  
  private final String mUrl;
  private HTTPEvents eventSink = null;
  
  // Number of the current download attempt, used for the retry logic.
  private      int     currAttemptNo = 1;   
  private final int     maxAttempts;

  final NetworkUsageReporter reporter;
  
  public getRegNumberThread(final NetworkUsageReporter parent, final String url, boolean firstStart) {
      super();
      reporter = parent;
      mUrl = url;
      maxAttempts = (firstStart) ? 5 : 3;
  }

  @Override
  public void run() {
      // Use HTTPManager to get reg number
      reporter.mLogger.writeInfoTrace("NUR", "Thread reg no download run method ");
      HTTPParams httpp = new HTTPParams();
      httpp.mURL = mUrl; 
      httpp.mURLEncoded = true;
      httpp.mUAS = reporter.mEngine.getUAS();    

      int ret_value = 0;
      
      // Request options are set again on each attempt, but the URL is kept, so a redirect target
      // from the previous attempt is used.
      while( Misc.isThreadInterrupted() == false ) {
          
          httpp.mAuth = false;
          httpp.mObey302 = false;
          httpp.mTimeout = 20L;
          httpp.mCheckcert = true;
          httpp.mUseCellularDataifAvailable = reporter.mEngine.useCellularDataForPhonehome();
          httpp.mCollectUERData = false;
          
          HTTPManager http = new HTTPManager(eventSink);
          
          try {
              ret_value = http.GetUrl(httpp);
          } catch (Exception e) {
              // An exception is only logged and still counts as one attempt.
              reporter.mLogger.writeErrorTrace(e, "NUR", "Thread reg num download exception : "+e.getMessage(), new Object[0]);
          }
          
          reporter.mLogger.writeInfoTrace("NUR", "Thread Reg num http return code = "+ret_value);
          
          if (ret_value == 200) {
              String regNum = http.getlastDocument();
          
              if (regNum.length() <= 38 ) {
                  try {
                      Long.parseLong(regNum);
                  
                      // parsed OK
                      reporter.setRegNumber(regNum);
                      
                      break;
                      
                  } catch (NumberFormatException e) {
                      reporter.mLogger.writeErrorTrace(e, "NUR", "Registration number parse failure.", new Object[0]);
                  }
              }
          
          } else if (ret_value == 302){
              // follow the redirect on the next attempt
              httpp.mURL = http.httpResponseData().getHeader("Location"); 
          } else {
              // bad page
              ;
          }
          
          // Counting starts at 1 and is checked after each attempt. With maxAttempts 3, the thread
          // makes attempts 1, 2 and 3 and stops when the count reaches 4.
          currAttemptNo++;
          if (currAttemptNo > maxAttempts) {
              reporter.mLogger.writeInfoTrace("NUR", "Thread, Max ("+maxAttempts+") Reg no attempts reached");
              break;
          }
          
      }
  }
  
  
}
