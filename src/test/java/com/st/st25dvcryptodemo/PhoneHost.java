package com.st.st25dvcryptodemo;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

import standin.AndroidKeyStoreProvider;

/**
 * The host's part: the phone's key store, a new one for each run, registered before the Application starts.
 */
public class PhoneHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.reset();
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
