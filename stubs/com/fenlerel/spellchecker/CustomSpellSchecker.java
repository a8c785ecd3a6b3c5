// Stand-in for the spell checker app (another app on the device): its bound service checks words against a word list and suggests near words.
package com.fenlerel.spellchecker;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the spell checker app (package com.fenlerel.spellchecker), another app on the
 * device: its service, which the program binds (view/textservice/SpellChecker), answers the
 * sentence requests (message 1, answer 2) from its English word list. Each word of a text is
 * known when the list has it (in any letter case), else it looks like a typo and gets at most five
 * suggestions: the listed words one or two edits away (a letter added, dropped or changed, two
 * letters swapped), nearer first, then more common first, in the word's first letter case.
 */
public class CustomSpellSchecker extends Service {
    /** The word list, the more common words first. */
    static final List<String> WORDS = Arrays.asList((
        "the of and to a in is it you that he was for on are with as i his they be at one have this "
        + "from or had by not word but what some we can out other were all there when up use your how "
        + "said an each she which do their time if will way about many then them write would like so "
        + "these her long make thing see him two has look more day could go come did number sound no "
        + "most people my over know water than call first who may down side been now find any new work "
        + "part take get place made live where after back little only round man year came show every "
        + "good me give our under name very through just form sentence great think say help low line "
        + "differ turn cause much mean before move right boy old too same tell does set three want air "
        + "well also play small end put home read hand port large spell add even land here must big high "
        + "such follow act why ask men change went light kind off need house picture try us again animal "
        + "point mother world near build self earth father head stand own page should country found "
        + "answer school grow study still learn plant cover food sun four between state keep eye never "
        + "last let thought city tree cross farm hard start might story saw far sea draw left late run "
        + "while press close night real life few north open seem together next white children begin got "
        + "walk example ease paper group always music those both mark often letter until mile river car "
        + "feet care second book carry took science eat room friend began idea fish mountain stop once "
        + "base hear horse cut sure watch color face wood main enough plain girl usual young ready above "
        + "ever red list though feel talk bird soon body dog family direct pose leave song measure door "
        + "product black short numeral class wind question happen complete ship area half rock order fire "
        + "south problem piece told knew pass since top whole king space heard best hour better true during "
        + "hundred five remember step early hold west ground interest reach fast verb sing listen six table "
        + "travel less morning ten simple several toward war lay against pattern slow center love person "
        + "money serve appear road map rain rule govern pull cold notice voice unit power town fine certain "
        + "fly fall lead cry dark machine note wait plan figure star box noun field rest correct able pound "
        + "done beauty drive stood contain front teach week final gave green oh quick develop ocean warm "
        + "free minute strong special mind behind clear tail produce fact street inch multiply nothing "
        + "course stay wheel full force blue object decide surface deep moon island foot system busy test "
        + "record boat common gold possible plane dry wonder laugh thousand ago ran check game shape yes "
        + "hot miss brought heat snow tire bring distant fill east paint language among cat fox brown jumps "
        + "wrong wrung dear thank thanks please report today tomorrow yesterday office document send sent "
        + "meeting regards hello yours sincerely am").split(" "));

    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:'\\p{L}+)*");

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                answer(msg);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void answer(Message msg) {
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
            results[i] = check((TextInfo) texts[i]);
        Message reply = Message.obtain(null, 2);
        Bundle data = new Bundle();
        data.putParcelableArray("SENTENCE_SUGGESTIONS_INFO", results);
        reply.setData(data);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text's words, each with its attributes (1: in the dictionary, 2: looks like a typo). */
    private static SentenceSuggestionsInfo check(TextInfo text) {
        List<SuggestionsInfo> words = new ArrayList<SuggestionsInfo>();
        List<Integer> offsets = new ArrayList<Integer>();
        List<Integer> lengths = new ArrayList<Integer>();
        Matcher m = WORD.matcher(text.getText());
        while (m.find()) {
            String word = m.group();
            boolean known = WORDS.contains(word.toLowerCase());
            words.add(new SuggestionsInfo(known ? 1 : 2, known ? new String[0] : suggest(word),
                text.getCookie(), text.getSequence()));
            offsets.add(m.start());
            lengths.add(word.length());
        }
        int[] offset = new int[offsets.size()], length = new int[lengths.size()];
        for (int i = 0; i < offset.length; i++) {
            offset[i] = offsets.get(i);
            length[i] = lengths.get(i);
        }
        return new SentenceSuggestionsInfo(words.toArray(new SuggestionsInfo[0]), offset, length);
    }

    private static String[] suggest(String word) {
        String lower = word.toLowerCase();
        List<String> found = new ArrayList<String>();
        for (int edits = 1; edits <= 2; edits++)
            for (String known : WORDS)
                if (found.size() < 5 && distance(lower, known) == edits)
                    found.add(Character.isUpperCase(word.charAt(0))
                        ? Character.toUpperCase(known.charAt(0)) + known.substring(1) : known);
        return found.toArray(new String[0]);
    }

    /** Edits from a to b: letters added, dropped, changed, or two neighbours swapped. */
    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++)
            for (int j = 0; j <= b.length(); j++) {
                if (i == 0 || j == 0)
                    d[i][j] = i + j;
                else
                    d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
            }
        return d[a.length()][b.length()];
    }
}
