package com.telnedex.pal.http;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

import com.telnedex.lib.http.HTTPConstants;
import com.telnedex.lib.util.TraceLogger;

/*
 * SSLSocketFactory that checks to see that the host we are connecting to is listed by the certificate.
 */

class XCoCosSocketFactory extends SSLSocketFactory {
  interface CertVerifyReporter
  {
    /**
     * Checks to see if the current settings will allow us to continue
     * @return true if we must fail
     */
    boolean mustFailIfUnverified();

    /**
     * Records the outcome of a certificate verification.
     * @param verified true if the verification succeeded
     * @param exception the exception raised by the verification, or null
     * @param failCode the error code describing the failure
     */
    void setCertVerifyException(boolean verified, Exception exception, HTTPConstants.HttpErrorCodes failCode);

    /**
     * Checks to see if we should rethrow the exception
     * @param exception the exception raised by the verification
     * @return true if the exception must be rethrown
     */
    boolean mustRethrow(Exception exception);
  }

  /***
   * Receives the results of the certificate verification and decides whether failures are fatal.
   */
  CertVerifyReporter mCertVerifyReporter;

  /**
   * Constructor, requires the reporter for verification results.
   * @param certVerifyReporter
   * @throws KeyManagementException
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws UnrecoverableKeyException
   */
  public XCoCosSocketFactory(CertVerifyReporter certVerifyReporter)
      throws KeyManagementException,
             KeyStoreException,
             NoSuchAlgorithmException,
             UnrecoverableKeyException
  {
    super((KeyStore) null);
    if (certVerifyReporter == null)
    {
      throw new IllegalArgumentException();
    }
    mCertVerifyReporter = certVerifyReporter;
    setHostnameVerifier(new HostnameVerifier(this));
  }

  static class HostnameVerifier implements X509HostnameVerifier
  {
    final XCoCosSocketFactory mFactory;
    private final TraceLogger mLogger;
    private final StrictHostnameVerifier mStrictVerifier;

    HostnameVerifier(XCoCosSocketFactory parent)
    {
      mFactory = parent;
      mLogger = TraceLogger.instance();
      mStrictVerifier = new StrictHostnameVerifier();
    }

    /**
     * Takes the certificate directly.
     */
    @Override
    public void verify(String host, X509Certificate cert) throws SSLException
    {
      mLogger.writeInfoTrace("HTP", "verify(h, c) - Entered.");
      mFactory.mCertVerifyReporter.setCertVerifyException(true, null, HTTPConstants.HttpErrorCodes.HttpErrorNone);
      try
      {
        cert.checkValidity();
        mStrictVerifier.verify(host, cert);
      }
      catch (SSLException e)
      {
        mLogger.writeErrorTrace(e, "HTP", "verify(h, c) - Caught SSLException.");
        mFactory.mCertVerifyReporter.setCertVerifyException(false, e, HTTPConstants.HttpErrorCodes.HttpErrorSecCertError);
        if (mFactory.mCertVerifyReporter.mustRethrow(e))
        {
          mLogger.writeInfoTrace("HTP", "verify(h, c) - Rethrowing.");
          throw e;
        }
      }
      catch (CertificateExpiredException e)
      {
        mLogger.writeErrorTrace(e, "HTP", "verify(h, c) - Caught CertificateExpiredException.");
        mFactory.mCertVerifyReporter.setCertVerifyException(false, e, HTTPConstants.HttpErrorCodes.HttpErrorSecExpiredCert);
        if (mFactory.mCertVerifyReporter.mustRethrow(e))
        {
          mLogger.writeInfoTrace("HTP", "verify(h, c) - Rethrowing.");
          throw new SSLException(e);
        }
      }
      catch (CertificateNotYetValidException e)
      {
        mLogger.writeErrorTrace(e, "HTP", "verify(h, c) - Caught CertificateNotYetValidException.");
        mFactory.mCertVerifyReporter.setCertVerifyException(false, e, HTTPConstants.HttpErrorCodes.HttpErrorSecNotyetValid);
        if (mFactory.mCertVerifyReporter.mustRethrow(e))
        {
          mLogger.writeInfoTrace("HTP", "verify(h, c) - Rethrowing.");
          throw new SSLException(e);
        }
      }
      mLogger.writeInfoTrace("HTP", "verify(h, c) - Exiting.");
    }

    /**
     * Takes the open socket and checks the certificate it presented.
     * @throws IOException
     */
    @Override
    public void verify(String host, SSLSocket ssl) throws IOException
    {
      mLogger.writeInfoTrace("HTP", "verify(h, s) - Entered.");
      mFactory.mCertVerifyReporter.setCertVerifyException(true, null, HTTPConstants.HttpErrorCodes.HttpErrorNone);
      try
      {
        mStrictVerifier.verify(host, ssl);
      }
      catch (IOException e)
      {
        mLogger.writeErrorTrace(e, "HTP", "verify(h, s) - Caught IOException.");
        mFactory.mCertVerifyReporter.setCertVerifyException(false, e, HTTPConstants.HttpErrorCodes.HttpErrorSecCertError);
        if (mFactory.mCertVerifyReporter.mustRethrow(e))
        {
          mLogger.writeInfoTrace("HTP", "verify(h, s) - Rethrowing.");
          throw e;
        }
      }
      mLogger.writeInfoTrace("HTP", "verify(h,s) - Exiting.");
    }

    /**
     * Checks the host against the certificate's common names and subject alternative names.
     */
    @Override
    public void verify(String host, String[] CNs, String[] subjectAlts) throws SSLException
    {
      mLogger.writeInfoTrace("HTP", "verify(h, c, s) - Entered.");
      mFactory.mCertVerifyReporter.setCertVerifyException(true, null, HTTPConstants.HttpErrorCodes.HttpErrorNone);
      try
      {
        mStrictVerifier.verify(host, CNs, subjectAlts);
      }
      catch (SSLException e)
      {
        mFactory.mCertVerifyReporter.setCertVerifyException(false, e, HTTPConstants.HttpErrorCodes.HttpErrorSecCertError);
        if (mFactory.mCertVerifyReporter.mustRethrow(e))
        {
          mLogger.writeInfoTrace("HTP", "verify(h, c) - Rethrowing.");
          throw e;
        }
      }
    }

    @Override
    public boolean verify(String host, SSLSession session)
    {
      boolean verified = mStrictVerifier.verify(host, session);
      mFactory.mCertVerifyReporter.setCertVerifyException(verified, null, HTTPConstants.HttpErrorCodes.HttpErrorNone);
      if (mFactory.mCertVerifyReporter.mustFailIfUnverified())
      {
        return verified;
      }

      return true;  // Tell the handshake that everything is OK.
    }
  }
}
