/*
 * Downloads a set of zip archives described by a JSON array, unpacks them under a version-specific
 * folder in the app's internal files directory, and reports every step to Lua as JSON strings
 * through one global callback function. init must run first, since downZip, getVerDir and
 * pushCallback all read _gameActivity. downZip parses and checks its input on the UI thread, then
 * downloads and unzips on a new background thread. Each message goes to pushCallback, which queues
 * it under Lock and drains the queue on the GL thread. unzip.json in the files directory records
 * which archive names were already unpacked, so a later call can answer at once.
 */
package com.aries.icefire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import android.content.Context;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipFileEx
{
    /**
     * Set by init; downZip, getVerDir and pushCallback dereference it, so calling them before init
     * throws NullPointerException.
     */
    static AppActivity _gameActivity		= null;
    private static String Tag               = "ZipFileEx";
    /**
     * Name of the Lua global function that receives each queued JSON message as its single string
     * argument.
     */
    private static String GlobalLuaFunc 	= "__ZipFileEx_callback__";


    /**
     * Returns false both when the path is absent and when building or checking the File throws,
     * for example with a null path.
     */
    static public boolean fileIsExists(String strFile) {
        boolean isExist = false;
        try {
              File f = new File(strFile);
              if (f.exists()) {
                isExist = true;
              }
         } catch (Exception e) {
         }
        return isExist;
    }


    /**
     * Builds the unpack folder from the version in the bundled res/project.manifest asset. Version
     * "1.2.3" splits on the literal dot (split takes a regex, hence the escape) into 1, 2 and 3,
     * giving filesDir + "/res1.2__/", so versions differing only in the third part share one
     * folder. Returns null when the asset can't be read or isn't JSON with a version key.
     */
    public static String getVerDir()
    {
        String verDir 		= _gameActivity.getFilesDir() + "/";

        InputStream in      = null;
        int size            = 0;
        try {
            in = _gameActivity.getAssets().open("res/project.manifest");  
        
            // The whole manifest is read in one call into a buffer sized by available() and
            // decoded with the platform default charset.
            size = in.available();  

            byte[] buffer = new byte[size];  
            in.read(buffer);  
            in.close();  
            String txt = new String(buffer);  

            try 
            {
                JSONObject jso  = new JSONObject(txt);
                String verstr   = jso.getString("version");

                String[] verSplits = verstr.split("\\.");

                verDir = verDir + "res" + verSplits[0] + "." + verSplits[1] + "__/";            
            } 
            catch (JSONException e) {
                e.printStackTrace();
                verDir = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            verDir = null;
        }
               
        return verDir;
    }


    /**
     * Messages waiting for delivery to Lua; written from the UI and download threads and drained
     * on the GL thread, so every access holds Lock.
     */
    static private List<String> jsonList = new ArrayList<String>();
    static private Object Lock = new Object();
    /**
     * Queues one JSON message and posts a drain task to the GL thread. Each drain sends all queued
     * messages in arrival order and clears the list. One task may therefore deliver several
     * messages, and a later task may find nothing left, while order is kept because adding and
     * draining both hold Lock.
     */
    static void pushCallback(String json)
    {
        synchronized (Lock)
        {
            ZipFileEx.jsonList.add(json);
        }

        ZipFileEx._gameActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() 
            {
                synchronized (ZipFileEx.Lock)
                {
                    for (String f: ZipFileEx.jsonList)
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(ZipFileEx.GlobalLuaFunc, f);

                    ZipFileEx.jsonList.clear();
                }
            }
        });
    }    

    /**
     * Takes a JSON array of objects with filename, http (download URL) and size. It sends Lua
     * errCode 1 with a msg on any failure, isOk true when everything is already unpacked or all
     * work is done, isOk false once work is needed, progress integers, and an unzip notice. Each
     * failure path stops all later steps.
     */
    static public void downZip(final String fileJsonArry) {
        ZipFileEx._gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
                // json parse
                // filename http size
                final List<ThreeTuple<String,String,Integer>> zipList = new ArrayList<ThreeTuple<String,String,Integer>>();
                // Subset of zipList whose archive file is not yet in the files directory; filled
                // after the unzip.json check.
                final List<ThreeTuple<String,String,Integer>> downList = new ArrayList<ThreeTuple<String,String,Integer>>();
                try
                {
                    JSONArray jsonArray = new JSONArray(fileJsonArry);
                    for (int i=0; i<jsonArray.length(); ++i) {
                        JSONObject jsonObject= jsonArray.getJSONObject(i);
                        zipList.add(new ThreeTuple<String, String,Integer> (
                                        jsonObject.getString("filename"),
                                        jsonObject.getString("http"),
                                        jsonObject.getInt("size")));

                    }                    
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"failed! try again\"}");
                    return;
                }

                // Archives are downloaded to the files directory root, not to the version folder
                // from getVerDir; only their unpacked contents go there.
                final String verDir 		= _gameActivity.getFilesDir() + "/";
                final List<String> readFileList = new ArrayList<String>();

                for (ThreeTuple<String,String,Integer> tmp:zipList)
                {
                    // Rejects the whole request if any filename resolves outside the files
                    // directory, such as "../x.zip", or to the directory itself, such as an empty
                    // name.
                    if (!isInsideDir(verDir, tmp.first))
                    {
                        ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"failed! try again\"}");
                        return;
                    }
                }
                

                // read unzip.json
                if (fileIsExists(verDir + "unzip.json"))
                {
                    try
                    {
                        FileInputStream fin = _gameActivity.openFileInput("unzip.json");
                        int length = fin.available();
                        byte[] buffer   = new byte[length];
                        fin.read(buffer);
                        String res      = EncodingUtils.getString(buffer, "UTF-8");
                        fin.close();

                        JSONArray jsonArray = new JSONArray(res);
                        for ( int i=0;i<jsonArray.length();++i) {
                            readFileList.add(jsonArray.getString(i));
                        }   

                        // all archives already unzipped?
                        boolean isFound = false;
                        // The loop stops at the first archive missing from the record, so isFound
                        // ends true only when every requested name appears in unzip.json. With an
                        // empty request it stays false and the work below still runs.
                        for (ThreeTuple<String,String,Integer> tmp:zipList)
                        {
                            isFound = false;
                            for (String f:readFileList)
                                if (tmp.first.equals(f))
                                    isFound = true;

                            if (!isFound)
                                break;
                        }

                        if (isFound)
                        {
                            ZipFileEx.pushCallback("{\"isOk\":true}");
                            return;
                        }

                    }
                    catch ( Exception e )
                    {
                        // An unreadable or malformed unzip.json fails the request instead of being
                        // ignored.
                        e.printStackTrace();
                        ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"failed! try again\"}");
                        return;
                    }
                }

                // Sent before any network work, so Lua knows progress messages will follow.
                ZipFileEx.pushCallback("{\"isOk\":false}");

                // collect archives not yet downloaded
                for (ThreeTuple<String,String,Integer> tmp:zipList)
                {
                    // Archives left by an earlier run are reused. Only completed downloads exist
                    // under the final name, because data is first written to a .tmp file.
                    if (!fileIsExists(verDir + tmp.first))
                    {
                        downList.add(tmp);
                    }
                }

                // Network and disk work run on a new thread. It shares zipList, downList and
                // readFileList with the code above, which no longer touches them after this point.
                new Thread(new Runnable(){
                    @Override
                    public void run() 
                    {
                        // begin down 
                        int totalNum    = zipList.size();
                        int needNum     = downList.size();
                        // Each archive counts for an equal share of 100 regardless of its size,
                        // and archives already on disk count as done. For example, 4 archives with
                        // 1 to fetch give singlePro 25, oldPro 75 and a first report of progress
                        // 75.
                        float singlePro = (float)(1.0 / totalNum  * 100.0);
                        float oldPro    = (float)(1.0 * (totalNum - needNum)/totalNum * 100.0);
                        int lastPro     = (int)( oldPro + 0.5);
                        JSONObject jsonObjectPro  = new JSONObject();
                        try 
                        {
                            jsonObjectPro.put("progress", lastPro);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pushCallback(jsonObjectPro.toString());

                        for (ThreeTuple<String,String,Integer> downCk:downList)
                        {
                            InputStream is = null;
                            OutputStream os = null;
                            try 
                            {
                                URL url = new URL(downCk.second);
                                URLConnection con = url.openConnection();

                                // When the server reports no length (-1) or zero, the size
                                // declared in the request is used so the progress fraction stays
                                // meaningful.
                                int contentLength = con.getContentLength();
                                if (contentLength <= 0)
                                    contentLength = downCk.third;

                                byte[] bs = new byte[ZipFileEx.downCkSize];

                                is = con.getInputStream();
                                int proLen = 0;
                                int len;
        
                                os = new FileOutputStream(verDir + downCk.first + ".tmp");
                                while ((len = is.read(bs)) != -1)
                                {
                                  os.write(bs, 0, len);
                                  proLen += len;

                                  // Progress within the current archive scales its share: with
                                  // oldPro 75, singlePro 25 and 500 of 1000 bytes read, curPro is
                                  // (int)(75 + 12.5 + 0.5) = 88. Only increases are reported,
                                  // which limits messages to about one per percent.
                                  int curPro = (int)(oldPro + (1.0 * proLen / contentLength) * singlePro + 0.5);
                                  if (curPro > lastPro)
                                  {
                                      //  {"progress":num}
                                      JSONObject jsonObject  = new JSONObject();
                                      try 
                                      {
                                        jsonObject.put("progress", curPro);
                                      }
                                      catch (JSONException e) {
                                        e.printStackTrace();
                                      }
                                      pushCallback(jsonObject.toString());

                                      lastPro = curPro;
                                  }
                                  
                                }
        
                                // Advances the base by this archive's full share once its stream
                                // ends, whatever byte count arrived.
                                oldPro += singlePro;
                                os.close();
                                is.close();

                                //renames file to original file name
                                File file = new File(verDir + downCk.first + ".tmp");
                                // Renaming only after the stream is fully written keeps the
                                // existence check above from treating a half-downloaded file as
                                // complete.
                                file.renameTo(new File(verDir + downCk.first));
                            }
                            catch ( MalformedURLException e )
                            {
                                e.printStackTrace();
                                // Any failure ends the thread and skips the remaining downloads
                                // and the unzip step. A leftover .tmp file is truncated when the
                                // archive is fetched again.
                                ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"failed! try again\"}");
                                return;
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"failed! try again\"}");
                                return;
                            }
                            finally
                            {
                                // These closes cover the paths where the loop body exited early;
                                // after the explicit closes above they have no further effect.
                                try { if (os != null) os.close(); } catch (IOException e) {}
                                try { if (is != null) is.close(); } catch (IOException e) {}
                            }
                        }

                        // unzip 
                        ZipFileEx.pushCallback("{\"msg\":\"unzip...\"}");

                        // Every requested archive is unpacked, not only new downloads; unZipFile
                        // skips files already present, so earlier content is not overwritten.
                        for (ThreeTuple<String,String,Integer> tmp:zipList)
                        {
                            try
                            {
                                // getVerDir re-reads the manifest for each archive.
                                unZipFile(verDir + tmp.first, getVerDir());
                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace();
                                ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"unzip failed! try again\"}");
                                return;
                            }
                        }

                        // record unzipped archives in unzip.json
                        FileOutputStream fout = null;
                        try
                        {
                            // MODE_PRIVATE replaces the file, so the full merged list is written
                            // back.
                            fout = _gameActivity.openFileOutput("unzip.json", Context.MODE_PRIVATE);

                            // Merges the requested names into the list read earlier, adding each
                            // one at most once, so entries from earlier requests are kept. For
                            // example, stored [a.zip] plus request [a.zip, b.zip] writes [a.zip,
                            // b.zip].
                            for (ThreeTuple<String,String,Integer> tmp:zipList)
                            {
                                boolean isFound = false;
                                for (String f:readFileList)
                                {
                                    if (tmp.first.equals(f))
                                    {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound)
                                {
                                    readFileList.add(tmp.first);
                                }
                            }

                            JSONArray jsonArray = new JSONArray();
                            for (String f: readFileList)
                            {
                                jsonArray.put(f);
                            }

                            byte[] bytes = jsonArray.toString().getBytes();
                            fout.write(bytes);
                            fout.close();
                        }
                        catch ( FileNotFoundException e )
                        {
                            e.printStackTrace();
                            ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"write unzip.json failed! try again\"}");
                            return;
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();
                            ZipFileEx.pushCallback("{\"errCode\":1,\"msg\":\"write unzip.json failed! try again\"}");
                            return;
                        }
                        finally
                        {
                            try { if (fout != null) fout.close(); } catch (IOException e) {}
                        }

                        // Reached only when every download, every unzip and the record write
                        // succeeded.
                        ZipFileEx.pushCallback("{\"isOk\":true}");
                    }
                }).start();
            }
        });
    }


    // 解压文件
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void unZipFile(String archive, String decompressDir)
            throws IOException, FileNotFoundException, ZipException {
        BufferedInputStream bi;
        // The outer finally closes the ZipFile even when an entry fails partway.
        ZipFile zf = new ZipFile(archive);
        try {
            // The canonical base plus a separator is the prefix each entry must have. A bare
            // prefix test would also accept a sibling folder whose name merely starts with the
            // same text.
            String baseDir = new File(decompressDir + "/").getCanonicalPath();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                String entryName = ze.getName();
                String path = decompressDir + "/" + entryName;
                // 跳过解压目录之外的条目
                if (!new File(path).getCanonicalPath().startsWith(baseDir + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    System.out.println("正在创建解压目录 - " + entryName);
                    File decompressDirFile = new File(path);
                    if (!decompressDirFile.exists()) {
                        decompressDirFile.mkdirs();
                    }
                } else {
                    // Zip entry names use / as separator, so the parent folder is everything
                    // before the last slash of the joined path. It is created here for entries
                    // whose folder has no directory entry of its own.
                    String fileDir = path.substring(0,path.lastIndexOf("/"));
                    File fileDirFile = new File(fileDir);
                    if (!fileDirFile.exists()) {
                        fileDirFile.mkdirs();
                    }
                    // Existing files are kept, not replaced, so running again over the same folder
                    // only fills in missing files.
                    if (!fileIsExists(decompressDir + "/" + entryName)) {

                        System.out.println("正在创建解压文件 - " + entryName);
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(decompressDir + "/" + entryName));
                        try {
                            bi = new BufferedInputStream(zf.getInputStream(ze));
                            byte[] readContent = new byte[1024];
                            int readCount = bi.read(readContent);
                            while (readCount != -1) {
                                bos.write(readContent, 0, readCount);
                                readCount = bi.read(readContent);
                            }
                        } finally {
                            // Closing in finally keeps a failed copy from leaving the output file
                            // open.
                            bos.close();
                        }
                    }
                }
            }
        } finally {
            zf.close();
        }

    }
    
    /**
     * Resolves dir + name with canonical paths, so .. segments and symbolic links are followed
     * before the prefix test. dir must end with a separator because the two are joined by plain
     * concatenation. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name)
    {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    static public void init(AppActivity activity)
    {
        ZipFileEx._gameActivity = activity;
    }

    /**
     * Size in bytes of the read buffer for each download. It is package-visible and not final, so
     * other code in the package can change it before downZip runs.
     */
    static int downCkSize = 1024;
}
