/*
 * Persists objects through Java serialization in the app's private files directory, one file per
 * key named key plus ".ser". writeObject and readObject pair up on the same key, DeleteObject
 * removes one such file, and DeleteAllFromStorage removes every file with that extension
 * regardless of key.
 */
package objects;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class InternalStorage {
    private InternalStorage() {}
    public static void writeObject(Context context, String key, Object object) throws IOException {
        // MODE_PRIVATE replaces any existing file for this key; the object and everything it
        // references must be Serializable, or writeObject throws.
        FileOutputStream fos = context.openFileOutput(key + ".ser", Context.MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(object);
        oos.close();
        fos.close();
    }

    public static Object readObject(Context context, String key){
        Object object = null;
        // A missing file is not an error: the method logs and returns null, the same result a
        // failed read gives, so callers cannot tell these cases apart and must cast and null-check
        // the result.
        if(context.getFileStreamPath(key+".ser").exists()) {
            FileInputStream fis=null;
            {
                try {
                    fis = context.openFileInput(key + ".ser");
                    if(fis!=null) {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        object = ois.readObject();
                    }
                } catch (IOException e) {
                    Log.d("error",e.toString());
                } catch (ClassNotFoundException e) {
                    Log.d("error",e.toString());
                }

                finally{
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {

                        }
                    }
                }

            }

        }else{
            Log.d("FILE_DOES_NOT_EXIST", "Does not exist");
        }
        return object;
    }
    public static void DeleteObject(Context context,String key){
context.deleteFile(key + ".ser");

    }
public static void DeleteAllFromStorage(Context context){
    File dir = context.getFilesDir();
    for( String aChildren : dir.list() )
    {
        // The extension check ignores case, so a file ending in .SER is removed too.
        if(MimeTypeMap.getFileExtensionFromUrl(aChildren).equalsIgnoreCase("ser")){
        context.deleteFile(aChildren);
        }
    }

}
}
