package com.fenlerel.office.word;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.fenlerel.view.textservice.MessageDTO;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The spell checker app as the program finds it on a device (installed, enabled in its own
 * settings, its bound service answering the sentence requests): it knows the words of DICTIONARY
 * and suggests "brown" for "brwn" and "wrong", "wrung" for "wrogn".
 */
class SpellCheckerApp
{
    static final List<String> DICTIONARY = Arrays.asList("the", "quick", "brown", "fox", "is", "here", "it", "jumps", "new", "cat", "wrong");

    /** Every word the app was asked about. */
    final List<String> asked = new ArrayList<String>();

    SpellCheckerApp() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.fenlerel.spellchecker";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.dataDir = new File(app.getFilesDir().getParentFile(), "spellchecker").getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        app.createPackageContext("com.fenlerel.spellchecker", Context.CONTEXT_IGNORE_SECURITY)
            .getSharedPreferences("msspellchecker_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("pref_use_mobi_spellchecker", true).commit();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                    answer(msg);
            }
        });
        // bound only for the app's own intent: the program binds its other services meanwhile
        ComponentName name = new ComponentName("com.fenlerel.spellchecker", "com.fenlerel.spellchecker.CustomSpellSchecker");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
            service.getBinder());
    }

    private void answer(Message msg)
    {
        // a request that crossed the binder in a parcel is read with the classes of the library
        Bundle request = msg.getData();
        request.setClassLoader(MessageDTO.class.getClassLoader());
        Parcel parcel = Parcel.obtain();
        ((MessageDTO) request.getParcelable("TEXT_INFO")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable[] texts = parcel.readParcelableArray(TextInfo.class.getClassLoader());
        parcel.recycle();
        SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[texts.length];
        for (int i = 0; i < texts.length; i++)
        {
            TextInfo text = (TextInfo) texts[i];
            String word = text.getText();
            asked.add(word);
            boolean known = DICTIONARY.contains(word.toLowerCase());
            String[] suggestions = known ? new String[0]
                : word.equals("wrogn") ? new String[] { "wrong", "wrung" }
                : word.equals("brwn") ? new String[] { "brown" } : new String[] { "word" };
            // attribute 1: in the dictionary, 2: looks like a typo
            results[i] = new SentenceSuggestionsInfo(new SuggestionsInfo[] {
                new SuggestionsInfo(known ? 1 : 2, suggestions, text.getCookie(), text.getSequence()) },
                new int[] { 0 }, new int[] { word.length() });
        }
        Message reply = Message.obtain(null, 2);
        Bundle data = new Bundle();
        data.putParcelableArray("SENTENCE_SUGGESTIONS_INFO", results);
        reply.setData(data);
        try
        {
            msg.replyTo.send(reply);
        }
        catch (RemoteException e)
        {
            throw new RuntimeException(e);
        }
    }
}
