/*
 * Starts the app with Capacitor's stock bridge activity and nothing changed.
 */
package it.rennovik.rallyprostudio;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
