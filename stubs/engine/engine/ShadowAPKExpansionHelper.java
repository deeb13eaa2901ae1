/*
 * Robolectric routes these native methods here, so calls are only logged through Engine; queries
 * return Engine.answers, else 0, null or false, so no expansion file validates by default.
 */
package engine;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.sige.APKExpansionHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of APKExpansionHelper's native methods.
 */
@Implements(APKExpansionHelper.class)
public class ShadowAPKExpansionHelper {

    @Implementation
    protected static int expansionFileVersion(boolean aPatch) {
        return Engine.answer("expansionFileVersion", 0, aPatch);
    }

    @Implementation
    protected static String activityClass() {
        return Engine.answer("activityClass", (String) null);
    }

    @Implementation
    protected static String downloadServiceClass() {
        return Engine.answer("downloadServiceClass", (String) null);
    }

    @Implementation
    protected static boolean validateExpansionFile(String aFileName, boolean aPatch, int aValidation) {
        return Engine.answer("validateExpansionFile", false, aFileName, aPatch, aValidation);
    }

    @Implementation
    protected static void downloadStarted() {
        Engine.call("downloadStarted");
    }

    @Implementation
    protected static void downloadStopped(int aState) {
        Engine.call("downloadStopped", aState);
    }

    @Implementation
    protected static void downloadProgress(long aTotal, long aCurrent) {
        Engine.call("downloadProgress", aTotal, aCurrent);
    }

    @Implementation
    protected static void resourceReady(ZipResourceFile aFile) {
        Engine.call("resourceReady", aFile);
    }

    @Implementation
    protected static void showExplanation() {
        Engine.call("showExplanation");
    }
}
