/*
 * RemoteException subtype carrying no message or extra fields beyond serialVersionUID.
 */
package app.myApps.api;

import android.os.RemoteException;

public class SecurityRemoteException
  extends RemoteException
{
  private static final long serialVersionUID = 1L;
  
  public SecurityRemoteException() {}
}
