/*
 * Classifies a command string by testing it for keyword strings loaded from Android string
 * resources, and returns a list whose first element is a numeric code string followed by any
 * extracted text or flags. It also offers helpers for device info, bounded random numbers and
 * locale parsing. One static Context, stored by setContext, backs every resource lookup, so
 * setContext must run before populateStrings, ReconErrorHandler or requestHandler. requestHandler
 * reads words and jokes by fixed position, so populateStrings(0) must fill words before any
 * non-empty request, and populateStrings(1) must fill jokes before the later branches that read
 * it. Joke replies append a tag to repeatedJokes, which checkAnnoying inspects to choose between
 * two response arrays.
 */
package com.elvavel.markvirtualassistant.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GlobalHandler {
    private static final String TAG = "Util.GlobalHandler";
    /**
     * Static, so one Context is shared by every GlobalHandler instance; setContext keeps the first
     * non-null value it receives, and later calls cannot replace it.
     */
    private static Context context = null;
    /**
     * Holds 90 entries once populateStrings(0) runs; requestHandler reads positions 0 to 89
     * directly, so the position of each add decides which keyword a branch tests.
     */
    private List words = new ArrayList();
    /**
     * Holds 18 entries after populateStrings(1); requestHandler tests positions 0 to 17 against
     * the raw input, and positions 4 and 9 against the stripped text as well.
     */
    private List jokes = new ArrayList();
    private List errors = new ArrayList();
    /**
     * Words removed from the command before keyword matching, but only where a space stands on
     * each side of them.
     */
    private List preps = new ArrayList();
    /**
     * Public list of joke tags such as "301"; requestHandler appends one tag per joke reply, and
     * checkAnnoying cuts it to its newest five entries.
     */
    public List repeatedJokes = new ArrayList();

    /**
     * Appends resource strings to the list chosen by which: 0 fills words, 1 jokes, 2 errors, 3
     * preps, and any other value only logs. Lists are appended to, never cleared, so a second call
     * with the same value repeats entries after the existing ones without moving the earlier
     * positions. The static context must be set first, or the getString calls throw
     * NullPointerException.
     */
    public void populateStrings(int which){
        switch (which){
            case 0:
                // The add order is not the numeric order of the resource ids, and requestHandler
                // relies on the resulting positions, so inserting or reordering a line here shifts
                // the meaning of every later index.
                words.add(context.getString(2131165315));
                words.add(context.getString(2131165316));
                words.add(context.getString(2131165317));
                words.add(context.getString(2131165318));
                words.add(context.getString(2131165319));
                words.add(context.getString(2131165320));
                words.add(context.getString(2131165321));
                words.add(context.getString(2131165323));
                words.add(context.getString(2131165322));
                words.add(context.getString(2131165324));
                words.add(context.getString(2131165326));
                words.add(context.getString(2131165327));
                words.add(context.getString(2131165328));
                words.add(context.getString(2131165329));
                words.add(context.getString(2131165330));
                words.add(context.getString(2131165331));
                words.add(context.getString(2131165325));
                words.add(context.getString(2131165333));
                words.add(context.getString(2131165418));
                words.add(context.getString(2131165334));
                words.add(context.getString(2131165335));
                words.add(context.getString(2131165336));
                words.add(context.getString(2131165337));
                words.add(context.getString(2131165338));
                words.add(context.getString(2131165339));
                words.add(context.getString(2131165340));
                words.add(context.getString(2131165341));
                words.add(context.getString(2131165342));
                words.add(context.getString(2131165343));
                words.add(context.getString(2131165344));
                words.add(context.getString(2131165345));
                words.add(context.getString(2131165346));
                words.add(context.getString(2131165332));
                words.add(context.getString(2131165347));
                words.add(context.getString(2131165348));
                words.add(context.getString(2131165350));
                words.add(context.getString(2131165351));
                words.add(context.getString(2131165349));
                words.add(context.getString(2131165352));
                words.add(context.getString(2131165353));
                words.add(context.getString(2131165354));
                words.add(context.getString(2131165355));
                words.add(context.getString(2131165356));
                words.add(context.getString(2131165357));
                words.add(context.getString(2131165358));
                words.add(context.getString(2131165359));
                words.add(context.getString(2131165360));
                words.add(context.getString(2131165361));
                words.add(context.getString(2131165362));
                words.add(context.getString(2131165363));
                words.add(context.getString(2131165364));
                words.add(context.getString(2131165365));
                words.add(context.getString(2131165366));
                words.add(context.getString(2131165367));
                words.add(context.getString(2131165368));
                words.add(context.getString(2131165369));
                words.add(context.getString(2131165370));
                words.add(context.getString(2131165371));
                words.add(context.getString(2131165372));
                words.add(context.getString(2131165373));
                words.add(context.getString(2131165374));
                words.add(context.getString(2131165375));
                words.add(context.getString(2131165376));
                words.add(context.getString(2131165377));
                words.add(context.getString(2131165378));
                words.add(context.getString(2131165379));
                words.add(context.getString(2131165382));
                words.add(context.getString(2131165383));
                words.add(context.getString(2131165385));
                words.add(context.getString(2131165386));
                words.add(context.getString(2131165387));
                words.add(context.getString(2131165388));
                words.add(context.getString(2131165389));
                words.add(context.getString(2131165390));
                words.add(context.getString(2131165391));
                words.add(context.getString(2131165394));
                words.add(context.getString(2131165398));
                words.add(context.getString(2131165399));
                words.add(context.getString(2131165395));
                words.add(context.getString(2131165392));
                words.add(context.getString(2131165393));
                words.add(context.getString(2131165396));
                words.add(context.getString(2131165397));
                words.add(context.getString(2131165400));
                words.add(context.getString(2131165401));
                words.add(context.getString(2131165402));
                words.add(context.getString(2131165403));
                words.add(context.getString(2131165404));
                words.add(context.getString(2131165405));
                words.add(context.getString(2131165406));
                break;
            case 1:
                // Position 4 of this list is also stripped from the command in requestHandler, and
                // position 9 is used as a trigger there, so this order matters just as much as the
                // one for words.
                jokes.add(context.getString(2131165415));
                jokes.add(context.getString(2131165405));
                jokes.add(context.getString(2131165416));
                jokes.add(context.getString(2131165417));
                jokes.add(context.getString(2131165513));
                jokes.add(context.getString(2131165418));
                jokes.add(context.getString(2131165419));
                jokes.add(context.getString(2131165421));
                jokes.add(context.getString(2131165420));
                jokes.add(context.getString(2131165422));
                jokes.add(context.getString(2131165423));
                jokes.add(context.getString(2131165424));
                jokes.add(context.getString(2131165425));
                jokes.add(context.getString(2131165426));
                jokes.add(context.getString(2131165427));
                jokes.add(context.getString(2131165428));
                jokes.add(context.getString(2131165429));
                jokes.add(context.getString(2131165430));
                break;
            case 2:
                // The second entry loads the same resource that ReconErrorHandler returns twice
                // for unlisted codes.
                errors.add(context.getString(2131165511));
                errors.add(context.getString(2131165512));
                break;
            case 3:
                // Order here affects only which preposition is stripped first, since
                // requestHandler walks the whole list.
                preps.add(context.getString(2131165407));
                preps.add(context.getString(2131165408));
                preps.add(context.getString(2131165411));
                preps.add(context.getString(2131165412));
                preps.add(context.getString(2131165413));
                preps.add(context.getString(2131165409));
                preps.add(context.getString(2131165410));
                preps.add(context.getString(2131165414));
                break;
            default:
                // Unknown selectors leave all four lists untouched.
                LogMark.d("LogMark", "Util.GlobalHandlerType not filtered.");
                break;
        }
        // Logged for every selector, including the unknown ones.
        LogMark.d("LogMark", "Util.GlobalHandlerReturn strings[" + which + "]");

    }

    /**
     * Returns "" for null or empty text; otherwise upper-cases the first character unless it is
     * already upper case, and leaves the rest unchanged.
     */
    private static String capitalize(String line){
        if(line == null || line.length() == 0){
            return "";}
        char first = line.charAt(0);
        if(Character.isUpperCase(first)){
            return line;
        }else{
            // For example "phone 2" becomes "Phone 2"; adding a char to a String produces a
            // String, so the result is concatenated text and not a numeric sum.
            return Character.toUpperCase(first) + line.substring(1);
        }
    }

    /**
     * Builds two lines of text from the Build fields: the OS release number, then the device name
     * with its first letter upper-cased.
     */
    public static String getDevInfo(){
        String androidVersion = Build.VERSION.RELEASE;
        String androidModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // When the model name already begins with the manufacturer, the manufacturer is left out
        // so the name does not appear twice; for example manufacturer "maker" and model "Phone 2"
        // give "Maker Phone 2". The test is case-sensitive.
        if(androidModel.startsWith(manufacturer)){
            return "\n Android Version: " + androidVersion + "\n" + capitalize(androidModel);
        }else{
            return "\n Android Version: " + androidVersion + "\n" + capitalize(manufacturer) + " " + androidModel;
        }
    }

    /**
     * Returns a value from min up to max minus one, which suits passing an array length as max to
     * get a valid index.
     */
    public static int  randInt(int min, int max){
        Random rand = new Random();
        // The bound works out to max-min, so randInt(0, 4) calls nextInt(4) and yields 0 to 3;
        // when max is not greater than min, nextInt throws IllegalArgumentException.
        return rand.nextInt((max-1)-min+1)+min;
    }

    /**
     * Maps a recognition error code to a list of exactly two resource strings, and every branch,
     * including the default, adds two.
     */
    public List ReconErrorHandler(int which){
        List toReturn = new ArrayList();
        switch(which) {
            case 1:
                toReturn.add(context.getString(2131165487));
                toReturn.add(context.getString(2131165488));
                break;
            case 2:
                // Codes 2 and 4 return the same pair of resources.
                toReturn.add(context.getString(2131165485));
                toReturn.add(context.getString(2131165486));
                break;
            case 3:
                toReturn.add(context.getString(2131165491));
                toReturn.add(context.getString(2131165492));
                break;
            case 4:
                toReturn.add(context.getString(2131165485));
                toReturn.add(context.getString(2131165486));
                break;
            case 5:
                toReturn.add(context.getString(2131165481));
                toReturn.add(context.getString(2131165482));
                break;
            case 6:
                toReturn.add(context.getString(2131165493));
                toReturn.add(context.getString(2131165494));
                break;
            default:
                //not filtered error
                LogMark.d("LogMark","Util.GlobalHandlerError not filtered.");
                // Unlisted codes, including 0 and negative numbers, get the same resource twice,
                // so callers can still read both positions.
                toReturn.add(context.getString(2131165512));
                toReturn.add(context.getString(2131165512));
                break;
        }
        return toReturn;
    }

    /**
     * Only the first non-null Context is stored; passing null while none is set leaves the field
     * null, so a later call can still set it.
     */
    public static void setContext(Context con){
        if(context == null){
            context = con;}
    }

    /**
     * Trims repeatedJokes to its newest five tags, then reports whether recent joke topics repeat
     * often enough to count as annoying. It changes the list as a side effect.
     */
    private boolean checkAnnoying(){
        int annoyingLevel = 0;
        // Removing from index 0 drops the oldest tags, since requestHandler appends new ones at
        // the end.
        while(repeatedJokes.size() > 5){
            repeatedJokes.remove(0);
        }
        // Counts ordered pairs of distinct positions holding equal tags, so each matching pair is
        // counted twice. The entries must be Strings because of the cast.
        for(int x = 0; x < repeatedJokes.size(); x++){
            for(int y = 0; y < repeatedJokes.size(); y++){
                if(((String)repeatedJokes.get(x)).equals(repeatedJokes.get(y))){
                    if(x!=y){
                        annoyingLevel = annoyingLevel + 1;
                    }
                }
            }
        }
        boolean annoying = false;
        // Two equal tags give 2 and do not qualify; three equal tags give 6, and two separate
        // pairs such as a,a,b,b give 4, and either of those does.
        if(annoyingLevel >= 3){
            annoying = true;
        }
        return annoying;
    }

    /**
     * Classifies the first element of dataPass and returns a list whose first element is a numeric
     * code string, followed by arguments whose number and meaning depend on the code. Two
     * named-command checks run first and fall through when they do not match; then a single
     * else-if chain tests keyword groups in a fixed order and returns from whichever group matches
     * first.
     */
    public List requestHandler(ArrayList dataPass){
        List toReturn = new ArrayList();
        String temp;
        // An empty request returns an empty list with no code, so callers must check its size
        // before reading element 0.
        if(dataPass.isEmpty()){
            return toReturn;
        }else{
            //copy input to remove info and edit
            String input = (String) dataPass.get(0);
            String handled = (String) dataPass.get(0);
            LogMark.d("LogMark","Util.GlobalHandlerClearing command: " + handled);
            //strip prepositions surrounded by spaces
            if(preps.size() != 0){
                for(int z = 0; z < preps.size(); z++){
                    temp = " " + (String) preps.get(z) + " ";
                    if (handled.contains(temp)){
                        // replaceFirst reads its first argument as a regular expression, so every
                        // keyword removed this way is matched as a pattern, not as literal text.
                        handled = handled.replaceFirst(temp, " ");
                    }
                }
            }
            //namesFB
            if(handled.contains((String) words.get(31))){
                if(handled.contains((String) words.get(30)) || handled.contains((String) words.get(55))){
                    if(handled.contains((String) words.get(30))){
                        handled = handled.replaceFirst((String) words.get(30), "");
                    }
                    if(handled.contains((String)words.get(31))){
                        handled = handled.replaceFirst((String) words.get(31), "");
                    }
                    if(handled.contains((String)words.get(55))){
                        handled = handled.replaceFirst((String)words.get(55), "");
                    }
                    // If nothing is left after the keywords are removed the result is ["51"];
                    // otherwise it is ["52", name] with the first letter upper-cased and a period
                    // added.
                    handled = handled.trim();
                    if(handled == "" || handled.isEmpty()){
                        toReturn.add("51");
                        return toReturn;
                    }else{
                        // The first character exists because the empty case returned above; for
                        // example a remainder of "abc def" gives ["52", "Abc def."].
                        handled = Character.toUpperCase(handled.charAt(0)) + handled.substring(1);
                        temp = handled + ".";
                        toReturn.add("52");
                        toReturn.add(temp);
                        return toReturn;
                    }
                }else{
                    // With words 31 present but neither 30 nor 55, control goes on to the next
                    // check instead of returning.
                    LogMark.d("LogMark", "Util.GlobalHandlerNot a Facebook Command.");
                }
            }

            //namesTwt
            if(handled.contains((String)words.get(74)) || handled.contains((String)words.get(76)) || handled.contains((String)words.get(77))){
                // Words 76 and 77 appear in both the trigger and this condition, so either one
                // alone is enough to reach the removals.
                if(handled.contains((String) words.get(30)) || handled.contains((String)words.get(55)) || handled.contains((String)words.get(76)) || handled.contains((String)words.get(77))){
                    if(handled.contains((String)words.get(74))){
                        handled = handled.replaceFirst((String) words.get(74), "");}
                    if(handled.contains((String)words.get(76))){
                        handled = handled.replaceFirst((String) words.get(76), "");}
                    if(handled.contains((String)words.get(77))){
                        handled = handled.replaceFirst((String)words.get(77), "");}
                    if(handled.contains((String)words.get(30))){
                        handled = handled.replaceFirst((String)words.get(30), "");}
                    if(handled.contains((String)words.get(31))){
                        handled = handled.replaceFirst((String)words.get(31), "");}
                    if(handled.contains((String)words.get(55))){
                        handled = handled.replaceFirst((String)words.get(55), "");}
                    // Six keyword forms are removed before trimming, including words 31, although
                    // words 31 plays no part in the tests.
                    handled = handled.trim();
                    if(handled == "" || handled.isEmpty()){
                        toReturn.add("51");
                        return toReturn;
                    }else{
                        handled = Character.toUpperCase(handled.charAt(0)) + handled.substring(1);
                        temp = handled + ".";
                        // Same capitalising and period as the first check, but with code "53".
                        toReturn.add("53");
                        toReturn.add(temp);
                        return toReturn;
                    }
                }else{
                    LogMark.d("LogMark", "Util.GlobalHandlerNot a Twitter Command.");
                }
            }

            //log
            LogMark.d("LogMark", "Util.GlobalHandlerCleaned query: " + handled);

            LogMark.d("LogMark", "Util.GlobalHandlerNo integrated task found. Try simple task.");
            // Each group below returns on every path, so only the first group whose trigger words
            // appear decides the result, even when keywords of later groups are also present.
            // Moving a group changes which requests reach it.
            if(handled.contains((String)words.get(0)) || handled.contains((String)words.get(44))){
                // Inside a group, words 16 is checked before 17 and 18, so it wins when several
                // appear.
                if(handled.contains((String)words.get(16))){
                    handled = handled.replaceFirst((String) words.get(16), "");
                    if(handled.contains((String)words.get(0))){
                        handled = handled.replaceFirst((String)words.get(0), "");
                    }
                    if(handled.contains((String)words.get(44))){
                        handled = handled.replaceFirst((String)words.get(44), "");
                    }
                    handled = handled.trim();
                    // This "12" result has three elements; its third is "0" here and in the next
                    // group, and "20" or "21" in the group for words 2 and 46.
                    toReturn.add("12");
                    toReturn.add(handled);
                    toReturn.add("0");
                    return toReturn;
                }else if (handled.contains((String) words.get(17))) {
                    handled = handled.replaceFirst((String) words.get(17), "");
                    if(handled.contains((String)words.get(0))){
                        handled = handled.replaceFirst((String)words.get(0), "");
                    }
                    if(handled.contains((String)words.get(44))){
                        handled = handled.replaceFirst((String)words.get(44), "");
                    }
                    handled = handled.trim();
                    toReturn.add("11");
                    toReturn.add(handled);
                    return toReturn;
                }else if (handled.contains((String) words.get(18))) {
                    handled = handled.replaceFirst((String) words.get(18), "");
                    if(handled.contains((String)words.get(0))){
                        handled = handled.replaceFirst((String)words.get(0), "");
                    }
                    if(handled.contains((String)words.get(44))){
                        handled = handled.replaceFirst((String)words.get(44), "");
                    }
                    handled = handled.trim();
                    toReturn.add("11");
                    toReturn.add(handled);
                    return toReturn;
                }else if(handled.contains((String)words.get(73))
                        || handled.contains((String)words.get(78))
                        || handled.contains((String)words.get(75))
                        || handled.contains((String)words.get(82))
                        || handled.contains((String)words.get(81))) {
                    // Sub-test shared with the group for words 1 and 45 and the group for words 70
                    // and 71: words 72 gives ["32", "0"]; otherwise either 79 or 80 gives a
                    // four-element "37" result; with neither, the result is ["0"].
                    if (handled.contains((String) words.get(72))) {
                        toReturn.add("32");
                        toReturn.add("0");
                        return toReturn;
                    } else if (!handled.contains((String) words.get(79))
                            && !handled.contains((String) words.get(80))) {
                        // ["0"] is what a group returns when its trigger is found but none of its
                        // follow-up keywords.
                        toReturn.add("0");
                        return toReturn;
                    } else {
                        // The two trailing nulls keep this result at four elements, so consumers
                        // must accept null at positions 2 and 3.
                        toReturn.add("37");
                        toReturn.add("0");
                        toReturn.add(null);
                        toReturn.add(null);
                        return toReturn;
                    }
                }else{
                    // Trigger found but no follow-up keyword matched.
                    toReturn.add("0");
                    return toReturn;
                }
            }else if (handled.contains((String)words.get(1)) || handled.contains((String)words.get(45))){
                // Same structure as the group above, with words 1 and 45 as the trigger words to
                // remove.
                if(handled.contains((String)words.get(16))){
                    handled = handled.replaceFirst((String) words.get(16), "");
                    if(handled.contains((String)words.get(1))){
                        handled = handled.replaceFirst((String)words.get(1), "");
                    }
                    if(handled.contains((String)words.get(45))){
                        handled = handled.replaceFirst((String)words.get(45), "");
                    }
                    handled = handled.trim();
                    toReturn.add("12");
                    toReturn.add(handled);
                    toReturn.add("0");
                    return toReturn;
                }else if (handled.contains((String) words.get(17))) {
                    handled = handled.replaceFirst((String) words.get(17), "");
                    if(handled.contains((String)words.get(1))){
                        handled = handled.replaceFirst((String)words.get(1), "");
                    }
                    if(handled.contains((String)words.get(45))){
                        handled = handled.replaceFirst((String)words.get(45), "");
                    }
                    handled = handled.trim();
                    toReturn.add("11");
                    toReturn.add(handled);
                    return toReturn;
                }else if (handled.contains((String) words.get(18))) {
                    handled = handled.replaceFirst((String) words.get(18), "");
                    if(handled.contains((String)words.get(1))){
                        handled = handled.replaceFirst((String)words.get(1), "");
                    }
                    if(handled.contains((String)words.get(45))){
                        handled = handled.replaceFirst((String)words.get(45), "");
                    }
                    handled = handled.trim();
                    toReturn.add("11");
                    toReturn.add(handled);
                    return toReturn;
                }else if(handled.contains((String)words.get(73))
                        || handled.contains((String)words.get(78))
                        || handled.contains((String)words.get(75))
                        || handled.contains((String)words.get(82))
                        || handled.contains((String)words.get(81))) {
                    if (handled.contains((String) words.get(72))) {
                        toReturn.add("32");
                        toReturn.add("0");
                        return toReturn;
                    } else if (!handled.contains((String) words.get(79))
                            && !handled.contains((String) words.get(80))) {
                        toReturn.add("0");
                        return toReturn;
                    } else {
                        toReturn.add("37");
                        toReturn.add("0");
                        toReturn.add(null);
                        toReturn.add(null);
                        return toReturn;
                    }
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(2)) || handled.contains((String)words.get(46))){
                // Words 3 or 4 lead to code "12" when words 8 is present, or "13" when it is not;
                // words 5 leads to "12" or "14" in the same way.
                if(handled.contains((String) words.get(3)) || handled.contains((String) words.get(4))){
                    if(handled.contains((String)words.get(8))){
                        // Words 8 and the group's trigger words are removed so that only the
                        // argument text stays.
                        handled = handled.replaceFirst((String)words.get(8), "");
                        if(handled.contains((String)words.get(2))){
                            handled = handled.replaceFirst((String)words.get(2), "");
                        }
                        if(handled.contains((String)words.get(3))){
                            handled = handled.replaceFirst((String)words.get(3), "");
                        }
                        if(handled.contains((String)words.get(4))){
                            handled = handled.replaceFirst((String)words.get(4), "");
                        }
                        if(handled.contains((String)words.get(46))){
                            handled = handled.replaceFirst((String)words.get(46), "");
                        }
                        handled = handled.trim();
                        toReturn.add("12");
                        toReturn.add(handled);
                        // The third element "20" marks the branch for words 3 or 4, and "21" the
                        // branch for words 5.
                        toReturn.add("20");
                        return toReturn;
                    }else{
                        // Without words 8 there is no argument to extract, so only the code is
                        // returned.
                        toReturn.add("13");
                        return toReturn;
                    }
                }else if(handled.contains((String)words.get(5))){
                    if(handled.contains((String)words.get(8))){
                        // When there is no match, replaceFirst returns the string unchanged, so
                        // the chained call needs no contains guard.
                        handled = handled.replaceFirst((String)words.get(5), "").replaceFirst((String)words.get(8), "");
                        if(handled.contains((String)words.get(2))){
                            handled = handled.replaceFirst((String)words.get(2), "");
                        }
                        if(handled.contains((String)words.get(46))){
                            handled = handled.replaceFirst((String)words.get(46), "");
                        }
                        handled = handled.trim();
                        toReturn.add("12");
                        toReturn.add(handled);
                        toReturn.add("21");
                        return toReturn;
                    }else{
                        toReturn.add("14");
                        return toReturn;
                    }
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(38)) || handled.contains((String)words.get(58))){
                // Words 3, 4 or 40 give code "15"; the second element is "1" only when words 69 is
                // present without 68, and "0" otherwise.
                if (handled.contains((String) words.get(3)) || handled.contains((String) words.get(4)) || handled.contains((String) words.get(40))) {
                    if (handled.contains((String) words.get(39))) {
                        // With words 39 the result has two elements; words 68 is tested before 69,
                        // so it wins when both are present.
                        if (handled.contains((String) words.get(68))) {
                            toReturn.add("15");
                            toReturn.add("0");
                            return toReturn;
                        } else if (handled.contains((String) words.get(69))) {
                            toReturn.add("15");
                            toReturn.add("1");
                            return toReturn;
                        } else {
                            toReturn.add("15");
                            toReturn.add("0");
                            return toReturn;
                        }
                    } else if (handled.contains((String) words.get(68))) {
                        // Without words 39 a third element is added, a resource string picked for
                        // the branch.
                        temp = context.getString(2131165468);
                        toReturn.add("15");
                        toReturn.add("0");
                        toReturn.add(temp);
                        return toReturn;

                    } else if (handled.contains((String) words.get(69))) {
                        temp = context.getString(2131165469);
                        toReturn.add("15");
                        toReturn.add("1");
                        toReturn.add(temp);
                        return toReturn;

                    } else {
                        // With neither 68 nor 69 this branch matches the 68 branch, resource
                        // included.
                        temp = context.getString(2131165468);
                        toReturn.add("15");
                        toReturn.add("0");
                        toReturn.add(temp);
                        return toReturn;

                    }
                } else if (handled.contains((String) words.get(5))) {
                    // Both branches return ["16"], so words 8 does not change this result.
                    if (handled.contains((String) words.get(8))) {
                        toReturn.add("16");
                        return toReturn;
                    } else {
                        toReturn.add("16");
                        return toReturn;
                    }
                } else if (handled.contains((String) words.get(67))) {
                    toReturn.add("17");
                    return toReturn;
                } else {
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(6)) || handled.contains((String)words.get(47))){
                // Always code "18": without words 8 the second element is null; with it, the
                // remainder after removing words 8, 6 and 47.
                if(!handled.contains((String)words.get(8))){
                    toReturn.add("18");
                    toReturn.add(null);
                    return toReturn;
                }else if(handled.contains((String)words.get(8))){
                    // Keyword removal happens only on this path; on the null path handled is not
                    // changed.
                    handled = handled.replaceFirst((String)words.get(8), "");
                    if(handled.contains((String)words.get(6))){
                        handled = handled.replaceFirst((String)words.get(6), "");
                    }
                    if(handled.contains((String)words.get(47))){
                        handled = handled.replaceFirst((String)words.get(47), "");
                    }
                    handled = handled.trim();
                    toReturn.add("18");
                    toReturn.add(handled);
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(7)) || handled.contains((String)words.get(23)) || handled.contains((String)words.get(48))){
                // The trigger words are removed up front, before the sub-tests, so the remainders
                // returned below no longer contain them.
                if(handled.contains((String)words.get(7))){
                    handled = handled.replaceFirst((String)words.get(7), "");
                }
                if(handled.contains((String)words.get(23))){
                    handled = handled.replaceFirst((String)words.get(23), "");
                }
                if(handled.contains((String)words.get(48))){
                    handled = handled.replaceFirst((String)words.get(48), "");
                }
                // Words 12 gives ["19", remainder] with words 12 removed.
                if (handled.contains((String) words.get(12))) {
                    handled = handled.replaceFirst((String) words.get(12), "");
                    handled = handled.trim();
                    toReturn.add("19");
                    toReturn.add(handled);
                    return toReturn;
                } else if (handled.contains((String) words.get(13))) {
                    // The guards require words 19 and 13 to stand between spaces, but replaceFirst
                    // removes the first bare occurrence, and the surrounding spaces stay until the
                    // trim.
                    if (handled.contains(" " + (String) words.get(19) + " ")) {
                        handled = handled.replaceFirst((String) words.get(19), "");
                    }
                    if (handled.contains(" " + (String) words.get(13) + " ")) {
                        handled = handled.replaceFirst((String) words.get(13), "");
                    }
                    // After words 13, the order is: 14 gives "20", 15 gives "21", 32 gives "22";
                    // if none of them is found, the result is ["23", remainder].
                    if (handled.contains((String) words.get(14))) {
                        handled = handled.replaceFirst((String) words.get(14), "");
                        handled = handled.trim();
                        toReturn.add("20");
                        toReturn.add(handled);
                        return toReturn;
                    } else if (handled.contains((String) words.get(15))) {
                        handled = handled.replaceFirst((String) words.get(15), "");
                        handled = handled.trim();
                        toReturn.add("21");
                        toReturn.add(handled);
                        return toReturn;
                    } else if (handled.contains((String) words.get(32))) {
                        toReturn.add("22");
                        return toReturn;
                    }
                    // This fallback keeps the text, while the matching fallback without words 13
                    // returns only ["0"].
                    handled = handled.trim();
                    toReturn.add("23");
                    toReturn.add(handled);
                    return toReturn;
                } else if (handled.contains((String) words.get(14))) {
                    handled = handled.replaceFirst((String) words.get(14), "");
                    handled = handled.trim();
                    toReturn.add("20");
                    toReturn.add(handled);
                    return toReturn;
                } else if (handled.contains((String) words.get(15))) {
                    handled = handled.replaceFirst((String) words.get(15), "");
                    handled = handled.trim();
                    toReturn.add("21");
                    toReturn.add(handled);
                    return toReturn;
                } else if (handled.contains((String) words.get(32))) {
                    toReturn.add("22");
                    return toReturn;
                }
                // Trigger found but none of words 12, 13, 14, 15 or 32.
                toReturn.add("0");
                return toReturn;
            }else if(handled.contains((String)words.get(9)+" ")
                    || handled.contains((String)words.get(60)+" ")){
                // The trigger needs words 9 or 60 followed by a space, so a trigger word at the
                // very end of the text does not select this group. The text is logged before and
                // after the removal.
                LogMark.d("LogMark", "Util.GlobalHandler" + handled);
                if(handled.contains((String)words.get(9))){
                    handled = handled.replaceFirst((String)words.get(9), "");
                }
                if(handled.contains((String)words.get(60))){
                    handled = handled.replaceFirst((String)words.get(60), "");
                }
                handled = handled.trim();
                LogMark.d("LogMark", "Util.GlobalHandler" + handled);
                // If words 67 is in the remainder the result is ["17"]; otherwise the remainder
                // goes out with code "24".
                if(handled.contains((String)words.get(67))){
                    toReturn.add("17");
                    return toReturn;
                }else{
                    toReturn.add("24");
                    toReturn.add(handled);
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(20))
                    || handled.contains((String)words.get(22))
                    || handled.contains((String)words.get(28))
                    || handled.contains((String)words.get(53))
                    || handled.contains((String)words.get(50))
                    || handled.contains((String)words.get(51))){
                // Words 21 is checked before 24; code "26" carries an empty string as its argument
                // here, and the group for words 85 and 86 passes text in that place.
                if(handled.contains((String)words.get(21))){
                    toReturn.add("25");
                    return toReturn;
                }else if(handled.contains((String)words.get(24))){
                    toReturn.add("26");
                    // The empty string keeps the result at two elements, like the other "26"
                    // result.
                    toReturn.add("");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(27))
                    || handled.contains((String)words.get(28))
                    || handled.contains((String)words.get(29))
                    || handled.contains((String)words.get(52))
                    || handled.contains((String)words.get(53))
                    || handled.contains((String)words.get(54))){
                // Either words 25 or 26 gives ["27"].
                if(handled.contains((String)words.get(25)) || handled.contains((String)words.get(26))){
                    toReturn.add("27");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(33))
                    || handled.contains((String)words.get(43))
                    || handled.contains((String)words.get(56))
                    || handled.contains((String)words.get(59))){
                // Words 34 or 35 are checked before 41 or 42, giving "28" or "29".
                if(handled.contains((String)words.get(34)) || handled.contains((String)words.get(35))){
                    toReturn.add("28");
                    return toReturn;
                }else if(handled.contains((String)words.get(41)) || handled.contains((String)words.get(42))){
                    toReturn.add("29");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(36))
                    || handled.contains((String)words.get(30))
                    || handled.contains((String)words.get(57))){
                // Any of words 34, 37 or 35 gives ["30"].
                if(handled.contains((String)words.get(34))
                        || handled.contains((String)words.get(37))
                        || handled.contains((String)words.get(35))){
                    toReturn.add("30");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(62))){
                // The second element is "1", "2" or "0" for words 63, 64 or 65, tested in that
                // order.
                if(handled.contains((String)words.get(63))){
                    toReturn.add("31");
                    toReturn.add("1");
                    return toReturn;
                }else if(handled.contains((String)words.get(64))){
                    toReturn.add("31");
                    toReturn.add("2");
                    return toReturn;
                }else if(handled.contains((String)words.get(65))){
                    toReturn.add("31");
                    toReturn.add("0");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(70)) || handled.contains((String)words.get(71))){
                // The same 73/78/75/82/81 sub-test as in the groups for words 0 and 1.
                if(handled.contains((String)words.get(73))
                        || handled.contains((String)words.get(78))
                        || handled.contains((String)words.get(75))
                        || handled.contains((String)words.get(82))
                        || handled.contains((String)words.get(81))) {
                    if (handled.contains((String) words.get(72))) {
                        toReturn.add("32");
                        toReturn.add("0");
                        return toReturn;
                    } else if (!handled.contains((String) words.get(79))
                            && !handled.contains((String) words.get(80))) {
                        toReturn.add("0");
                        return toReturn;
                    } else {
                        toReturn.add("37");
                        toReturn.add("0");
                        toReturn.add(null);
                        toReturn.add(null);
                        return toReturn;
                    }
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(handled.contains((String)words.get(85)) || handled.contains((String)words.get(86))){
                // Removes one occurrence each of words 85 to 88 and of jokes 4, then returns the
                // rest as ["26", remainder]. Unlike the other branches it is not trimmed, so
                // leading or trailing spaces are kept.
                if(handled.contains((String)words.get(85))){
                    handled = handled.replaceFirst((String)words.get(85), "");
                }
                if(handled.contains((String)words.get(86))){
                    handled = handled.replaceFirst((String)words.get(86), "");
                }
                if(handled.contains((String)words.get(87))){
                    handled = handled.replaceFirst((String)words.get(87), "");
                }
                if(handled.contains((String)words.get(88))){
                    handled = handled.replaceFirst((String)words.get(88), "");
                }
                // Reads the jokes list, so populateStrings(1) must have run before a request
                // reaches this group.
                if(handled.contains((String)jokes.get(4))){
                    handled = handled.replaceFirst((String)jokes.get(4), "");
                }
                // Code "26" is shared with the group for words 20 and its relatives, which passes
                // an empty string instead.
                toReturn.add("26");
                toReturn.add(handled);
                return toReturn;
            }else if(handled.contains((String)words.get(67))){
                // Reached only when no earlier group matched, so words 67 alone leads here.
                toReturn.add("17");
                return toReturn;
            }else if(handled.contains((String)words.get(66))){
                // Words 66 alone gives ["33"].
                toReturn.add("33");
                return toReturn;
            }else if(handled.contains((String)words.get(10))
                    || handled.contains((String)words.get(49))
                    || handled.contains((String)words.get(83))
                    || handled.contains((String)words.get(84))){
                // Words 61 gives "34", words 11 or 89 gives "35", and jokes 9 gives "36", checked
                // in that order.
                if(handled.contains((String)words.get(61))){
                    toReturn.add("34");
                    return toReturn;
                }else if(handled.contains((String)words.get(11)) || handled.contains((String)words.get(89))){
                    toReturn.add("35");
                    return toReturn;
                }else if(handled.contains((String)jokes.get(9))){
                    toReturn.add("36");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(input.contains((String) jokes.get(0))) {
                // From here the tests read input, the raw text, so prepositions and keywords
                // removed from handled still count. jokes 0 together with jokes 1 gives ["101"].
                if(input.contains((String)jokes.get(1))){
                    toReturn.add("101");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else if(input.contains((String) jokes.get(2)) || input.contains((String) jokes.get(3))) {
                // Either jokes 2 or 3, together with jokes 4, gives the same ["101"].
                if(input.contains((String)jokes.get(4))){
                    toReturn.add("101");
                    return toReturn;
                }else{
                    toReturn.add("0");
                    return toReturn;
                }
            }else{
                // Joke replies return ["102", input, reply]. Each topic appends its own tag, from
                // "301" to "305", before checkAnnoying runs, so the current request counts toward
                // the repeat check.
                if(input.contains((String) jokes.get(7))) {
                    toReturn.add("102");
                    toReturn.add(input);
                    // Adding before the check matters: with two earlier "301" tags this addition
                    // makes three and switches the reply to the shared array.
                    repeatedJokes.add("301");
                    String[] responses;
                    // When annoying, every topic draws from the same shared array; otherwise each
                    // topic uses its own array.
                    if(checkAnnoying()){
                        responses = context.getResources().getStringArray(2131492874);
                    }else{
                        responses = context.getResources().getStringArray(2131492869);
                    }
                    // randInt(0, length) yields 0 to length-1, so an array of four replies gives
                    // an index from 0 to 3; an empty array would make nextInt throw.
                    toReturn.add(responses[randInt(0, responses.length)]);
                    return toReturn;
                } else if(input.contains((String) jokes.get(8))) {
                    // Gives the same ["32", "0"] as the words 72 sub-test above.
                    toReturn.add("32");
                    toReturn.add("0");
                    return toReturn;
                } else if(input.contains((String) jokes.get(5))) {
                    // jokes 5 with jokes 6 gives ["103"]; jokes 5 alone gives ["0"].
                    if(input.contains((String)jokes.get(6))){
                        toReturn.add("103");
                        return toReturn;
                    }else{
                        toReturn.add("0");
                        return toReturn;
                    }
                } else if(input.contains((String) jokes.get(10)) && input.contains((String)jokes.get(11))) {
                    // Both jokes 10 and 11 must be present, unlike the single-word topics.
                    toReturn.add("102");
                    toReturn.add(input);
                    repeatedJokes.add("302");
                    String[] responses;
                    if(checkAnnoying()){
                        responses = context.getResources().getStringArray(2131492874);
                    }else{
                        responses = context.getResources().getStringArray(2131492870);
                    }
                    toReturn.add(responses[randInt(0, responses.length)]);
                    return toReturn;
                } else if(input.contains((String) jokes.get(14))){
                    // When jokes 14 appears without jokes 12 or 13, this branch returns nothing
                    // and control goes on to the sentence fallback below.
                    if(input.contains((String)jokes.get(12)) || input.contains((String)jokes.get(13))){
                        toReturn.add("102");
                        toReturn.add(input);
                        // Same reply pattern as the other topics, with tag "303" and its own
                        // array.
                        repeatedJokes.add("303");
                        String[] responses;
                        if(checkAnnoying()){
                            responses = context.getResources().getStringArray(2131492874);
                        }else{
                            responses = context.getResources().getStringArray(2131492871);
                        }
                        toReturn.add(responses[randInt(0, responses.length)]);
                        return toReturn;
                    }
                }else if(input.contains((String) jokes.get(15))){
                    toReturn.add("102");
                    toReturn.add(input);
                    repeatedJokes.add("304");
                    String[] responses;
                    if(checkAnnoying()){
                        responses = context.getResources().getStringArray(2131492874);
                    }else{
                        responses = context.getResources().getStringArray(2131492872);
                    }
                    toReturn.add(responses[randInt(0, responses.length)]);
                    return toReturn;
                }else if(input.contains((String) jokes.get(16)) || input.contains((String) jokes.get(17))){
                    // Either jokes 16 or 17 selects tag "305".
                    toReturn.add("102");
                    toReturn.add(input);
                    repeatedJokes.add("305");
                    String[] responses;
                    if(checkAnnoying()){
                        responses = context.getResources().getStringArray(2131492874);
                    }else{
                        responses = context.getResources().getStringArray(2131492873);
                    }
                    toReturn.add(responses[randInt(0, responses.length)]);
                    return toReturn;
                }else{
                    LogMark.d("LogMark", "Util.GlobalHandlerNot a joke command.");
                }
                // Reached only when no group and no joke topic matched.
                LogMark.d("LogMark", "Util.GlobalHandlerNo task or joke found. Searching sentence.");
                // Uses the raw input, so prepositions and keywords are kept; for example "abc def"
                // gives ["11", "Abc def."]. charAt(0) needs at least one character, and an empty
                // string throws StringIndexOutOfBoundsException.
                temp = Character.toUpperCase(input.charAt(0)) + input.substring(1) + ".";
                toReturn.add("11");
                toReturn.add(temp);
                return toReturn;
            }
        }
    }

    /**
     * Parses text of the form language, language_country or language_country_variant into a
     * Locale. The lint suppression covers the toLowerCase call below, which uses the default
     * locale.
     */
    @SuppressLint("DefaultLocale")
    public Locale stringToLocale(String s) {
        // null input gives null, not a default locale.
        if (s == null) {
            return null;
        }

        s = s.trim();

        // "default", in any letter case and after trimming, gives the device's current default
        // Locale.
        if (s.toLowerCase().equals("default")) {
            return Locale.getDefault();
        }

        // Extract language
        int pos = s.indexOf('_');
        // Splitting is on the first underscore only; "en" gives a Locale with an empty country.
        if (pos == -1) {
            // No further "_" so is "{language}" only
            return new Locale(s, "");
        }

        // For "en_US" the language is "en" and the rest, "US", becomes the country.
        String language = s.substring(0, pos);

        // Extract country
        s = s.substring(pos+1);
        // The rest is split again at its first underscore to separate the country from the
        // variant.
        pos = s.indexOf('_');
        if (pos == -1) {
            // No further "_" so is "{language}_{country}"
            return new Locale(language, s);
        }

        String country = s.substring(0, pos);

        // Get variant
        s = s.substring(pos+1);
        // Everything after the second underscore becomes the variant, underscores included, so
        // "a_b_c_d" gives language "a", country "b" and variant "c_d".
        return new Locale(language, country, s);
    }
}
