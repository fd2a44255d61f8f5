/*
 * Appends timestamped entries to two log files in the directory held in myDir and reads either
 * file back as one string. exception and issue each build a "name: text" entry and hand it, with
 * their target file, to createFile, which adds a line break and the current date and appends the
 * result. readThis reads issue.log for 0 and exception.log for any other value. myDir is shared
 * static state and must be set before any call, or the file names resolve against the working
 * directory.
 */
package alleza.Radroid;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class _Reporter {

     /**
      * Directory for both log files, shared by every call in this class.
      */
     public static String myDir;
    public static void exception(String name, Exception ex){
        String entry = name+": "+ String.valueOf(ex);
        File file = new File(myDir,"exception.log");
        createFile(file,entry);
    }
    public static void issue(String name, String issue){
        String entry = name+": "+issue;
        File file = new File(myDir,"issue.log");
        createFile(file,entry);
    }
    private static void createFile(File file, String entry){
        try{
            // Each entry starts with a line separator, so entries never run together and a new
            // file begins with an empty line; e.g. "Net: timeout" becomes separator, date, ": Net:
            // timeout".
            entry = System.getProperty("line.separator")+new Date(System.currentTimeMillis()).toString()+": "+entry;
            // The true flag opens the file for appending and creates it when it is missing.
            FileOutputStream stream = new FileOutputStream(file, true);
            try {
                stream.write(entry.getBytes());
                stream.flush();
            } finally {
                stream.close();
            }
        }catch(IOException exc){
        }
    }

    /**
     * Lines are joined with no separator, so entries come back run together in one string. On any
     * failure, such as a missing file, the exception's string form is returned in place of the
     * log.
     */
    public static String readThis(int whatToRead){

        if(whatToRead == 0){
            try{
                File file = new File(myDir,"issue.log");
                FileInputStream FIS = new FileInputStream(file);
                InputStream IS = new BufferedInputStream(FIS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(IS));

                StringBuilder builder = new StringBuilder();
                String line;
                try {
                    while((line = reader.readLine()) != null){
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                    IS.close();
                }

                return String.valueOf(builder);

            }catch(Exception ex){
                return String.valueOf(ex);
            }
        }else{

            try{
                File file = new File(myDir,"exception.log");
                FileInputStream FIS = new FileInputStream(file);
                InputStream IS = new BufferedInputStream(FIS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(IS));

                StringBuilder builder = new StringBuilder();
                String line;
                try {
                    while((line = reader.readLine()) != null){
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                    IS.close();
                }

                return String.valueOf(builder);

            }catch(Exception ex){
                return String.valueOf(ex);
            }
        }
    }
}
