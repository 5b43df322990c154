/*
 * Declares an analytics session contract: logging events with parameters, reading, setting and
 * clearing user properties, default event parameters, and reporting ids, origin name and a
 * timestamp.
 */
package app.measure;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface WebSession {

  void unregisterListener(String	n);
  
  void logEvent(String origin, String name, Bundle params);

  List getUserProperties(String origin, String name);

  Map getUserPropertyMap(String origin, String name, boolean includeInternal);

  void clearUserProperty(String name);

  void setDefaultEventParameters(Bundle bundle);

  void setUserProperty(String origin, String name, Bundle value);

  int getMaxUserProperties(String origin);

  long getTimestampMillis();

  String getAppInstanceId();

  String getGmpAppId();

  String getAppId();

  String getOriginName();

}
