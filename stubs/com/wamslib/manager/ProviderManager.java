// Stand-in for the WAMS ad mediation SDK's ad provider manager: the app only hands it back to WAMS.
package com.wamslib.manager;

public class ProviderManager {
}
