/*
 * Runs on a background thread to store one optional login record and then, when sending is
 * enabled, send the queued records oldest first. Each record is a prepared URL. The current
 * registration number is appended as a reg parameter before each request. A record is removed from
 * the reporter's shared list, and the list saved, only after an HTTP 200. A missing number, a
 * failed send or an interrupt ends the run, and unsent records stay stored for a later run.
 */
package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.http.HTTPExceptions.HTTPException;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.lib.util.Conversions;
import com.telnedex.pal.util.Misc;
import com.telnedex.lib.NetworkUsageReporter.NURExceptions.NURException;

import java.io.IOException;

class EventDispatcherThread implements Runnable {

  private final String mLoginRecord;
  private final boolean mSendRecords;
  final NetworkUsageReporter reporter;
  
  EventDispatcherThread(final NetworkUsageReporter parent, final String loginRecord, final boolean doSending) {
      reporter = parent;
      mLoginRecord = loginRecord;
      mSendRecords =  doSending;
      reporter.mLogger.writeInfoTrace("NUR", "Appending login record : "+mLoginRecord);
  }

  public void run() {

      int eventId = 1;

      // Storing happens before the send check, so a record made with doSending false, as
      // generateLoginRecord does for failed logins, is still kept for a later dispatcher that does
      // send.
      reporter.appendLoginRecordToStorage(mLoginRecord);

      if(mSendRecords != true)
          return;
      
      while ( reporter.mLoginRecords.size() > 0 && Misc.isThreadInterrupted() == false ) { 
          StringBuffer sb = null;
          
          // Only the read of the head record is locked. It is copied into a fresh buffer, so
          // appending reg= never changes the stored record.
          synchronized( reporter.mLock ) {
              sb = new StringBuffer().append((String)reporter.mLoginRecords.get(0));
          }
              
          reporter.mLogger.writeInfoTrace("NUR", "Sending login record "+eventId++);

          String regNum;
          try     
          {   
              // Passing false for first_start means a missing number is downloaded on this thread,
              // or waited on when a background download is running. An exception or a null result
              // ends the whole run with the record still queued.
              regNum = reporter.getRegistrationNumber(false, reporter.mUsername, reporter.mBrand);
          } 
          catch(NURException e)
          {
              regNum = null;                                
          }
          
          if (regNum == null) break;
          
          sb.append("&reg="+Conversions.urlEncode(regNum, false));

          // send it out
          HTTPManager httpm = new HTTPManager();
          HTTPParams httpp = new HTTPParams();
          httpp.mURL = sb.toString();
          httpp.mURLEncoded = true;
          httpp.mAuth = false;
          httpp.mUAS = reporter.mEngine.getUAS();
          
          httpp.mCheckcert = true;
          httpp.mUseCellularDataifAvailable = reporter.mEngine.useCellularDataForPhonehome();
          httpp.mCollectUERData = false;
          int retry = 0, ret_value = 0;
          int maxReries = 3;
          // At most three attempts are made. An HTTPException is logged and retried, while an
          // IOException, a RuntimeException or an interrupt ends the attempts. ret_value keeps the
          // last code returned, or 0 if no call returned.
          for (retry=0; retry < maxReries; retry++) {
              
              if(Misc.isThreadInterrupted() == true)
                {
                  break;
                }
              
              try {
                  ret_value = httpm.GetUrl(httpp);
              } catch ( HTTPException hex ) {
                  reporter.mLogger.writeErrorTrace(hex, "NUR", "NUR HTTP Exception : "+hex.getMessage(), new Object[0]);
              } catch (IOException e) {
                  reporter.mLogger.writeErrorTrace(e, "NUR", "NUR HTTP IO exception : "+e.getMessage(), new Object[0]);
                  break;
              } catch (RuntimeException re) {
                reporter.mLogger.writeErrorTrace(re, "NUR", "NUR HTTP Runtimeexception : "+re.getMessage(), new Object[0]);
                break;
              }
              
              reporter.mLogger.writeInfoTrace("NUR", "Login Record("+eventId+") HTTP return code : "+ret_value);
              
              if (ret_value == 200) {
                  break;
              }
          }
          
          
          // Removal and save both happen under mLock. A failed save is only logged, so the record
          // is gone in memory but may still be in the stored file.
          if (ret_value == 200) {
              // sent successfully
              
              // delete this sucker
              synchronized( reporter.mLock ) {
                  
                  reporter.mLoginRecords.remove(0);
                
                  try {
                      reporter.externalize();
                  } catch (IOException e1) {
                      reporter.mLogger.writeErrorTrace(e1, "NUR", "NUR storage IO exception : "+e1.getMessage(), new Object[0]);
                  }
                  
              }
          } else {
              // Any non-200 result stops the loop, so later records wait for the next dispatcher
              // run instead of being tried behind a failing one.
              break;  // all bets are off
          }
      }
  }
}
