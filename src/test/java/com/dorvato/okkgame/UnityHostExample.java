/*
 * Prints to standard output what each host call returns for a game opened by a deep link, to show
 * the calls in the order a game would make them.
 */
package com.dorvato.okkgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches MainActivity through an okkgame:// link, then the calls the game's C# scripts make.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Echoes every log line to standard output, including each UnitySendMessage that
        // UnityPlayer logs.
        ShadowLog.stream = System.out;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("okkgame://open?room=42&from=share"));
        MainActivity game = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        System.out.println("getLaunchData: " + game.getLaunchData());
        game.ClipDataToClipboard("invite code 7Q2X");
        shadowOf(Looper.getMainLooper()).idle(); // the main thread writes it
        System.out.println("GetTextFromClipboard: " + game.GetTextFromClipboard());
        System.out.println("GetVersionInfo: " + game.GetVersionInfo(game.GetPackagerName()));
        System.out.println("GetPackagerName: " + game.GetPackagerName());
        System.out.println("GetMetaData(channel): " + game.GetMetaData("channel"));
        System.out.println("GetChannelInfo: " + game.GetChannelInfo());
        System.out.println("GetGalleryPath: " + game.GetGalleryPath());
        // Nothing is installed in the Robolectric package manager, so this prints 0.
        System.out.println("CheckIsInstall(com.whatsapp): " + game.CheckIsInstall("com.whatsapp"));
        // The billing client connects at once, so IsConnectGoogleServer prints true and SearchGood
        // then queries a connected client.
        game.InitGooglePay();
        System.out.println("IsConnectGoogleServer: " + game.IsConnectGoogleServer());
        game.SearchGood();
    }
}
