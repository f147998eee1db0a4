/*
 * Scans a storage path in the background and posts a list of DirRecordFileBean entries to the
 * given Handler. doInBackground picks one of three scans from mDirPath. The volume roots under
 * "/storage" or "/data/system/scsi" give one entry per volume that holds a VOICE folder with an
 * A–D subfolder. The emulated internal path gives a single entry for its VTR8062 folder. Any other
 * directory gives its VOICE A–D subfolders or, when the directory is itself named A–D, its MP3/WAV
 * files with duration and any matching transcript text. Only that last scan sorts its list, using
 * getLetter to group titles by initial letter.
 */
package com.caltadex.recordvtr8062.tool;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.zlm.hp.audio.utils.AudioUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioDirListTask extends AsyncTask<Void,Void,String>{
    private static final String TAG = "AudioListTask";
    private Handler mHandler;
    private String mDirPath;

    /**
     * Message code copied into the result Message so the receiving Handler can tell this result
     * apart from other messages.
     */
    private int what;
    public AudioDirListTask(Handler handler,String dirPath,int what){
        this.mHandler = handler;
        this.mDirPath = dirPath;
        this.what = what;
        Log.e(TAG, "AudioDirListTask: 文件目录"+mDirPath );
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        //扫描文件
        List<DirRecordFileBean> list = new ArrayList<DirRecordFileBean>();
        File file = new File(mDirPath);
        Log.e(TAG, "doInBackground: "+file.getParent() );
        // These are exact string compares: only these two paths start the volume scan, so a
        // variant such as "/storage/" falls through to the generic directory branch below.
        if((mDirPath.equals("/storage") ||mDirPath.equals("/data/system/scsi"))&& file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            if(files!=null && files.length >0){
                for(File volume :files){
                    // A bean is built for every volume but is added to the list only if the VOICE
                    // check below succeeds.
                    final DirRecordFileBean bean = new DirRecordFileBean(false);
                    Log.e(TAG, "doInBackground: USB==1==="+volume.getPath() );

                    Tool.write_log("Tool.getMobileBrand() = "+volume.getPath());
                    // Volumes named "self" or "emulated", and any whose name contains "sdcard",
                    // are skipped, so only the remaining mounts are treated as USB candidates.
                    if(!volume.getName().equals("self") && !volume.getName().equals("emulated") && !volume.getName().contains("sdcard")){
                        File voice = new File(volume.getPath()+"/VOICE");
                            if(voice.exists()){
                                // The filter keeps entries named exactly A, B, C or D, so a VOICE
                                // folder holding none of these does not count.
                                File[] folders = voice.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        return file.getName().equals("A") || file.getName().equals("B") ||
                                                file.getName().equals("C") || file.getName().equals("D");
                                    }
                                });
                                if(folders !=null && folders.length > 0){
                                    bean.setDir(true);
                                    bean.setUsbDir(true);
                                    bean.set_path(volume.getPath());
                                    // The path is the volume root, not its VOICE folder; a volume
                                    // named "X" gets the title "USB(X)".
                                    bean.set_title("USB("+volume.getName()+")");
                                    list.add(bean);
                                }
                            }else{
                                // When the volume has no VOICE folder, the scan looks exactly one
                                // level deeper. Each child whose own VOICE holds an A–D folder
                                // becomes a separate entry, and deeper nesting is not searched.
                                File[] children = volume.listFiles();
                                if(children !=null && children.length>0){
                                    for(File child :children){
                                        DirRecordFileBean childBean= new DirRecordFileBean(false);
                                        File childVoice = new File(child.getPath()+"/VOICE");
                                        Tool.write_log("doInBackground: USB==="+"2==="+childVoice.getPath());
                                        if(childVoice.exists()){
                                            Tool.write_log("doInBackground: USB==="+"3==="+"USB("+child.getName()+")");
                                            File[] childFolders = childVoice.listFiles(new FileFilter() {
                                                @Override
                                                public boolean accept(File file) {
                                                    return file.getName().equals("A") || file.getName().equals("B") ||
                                                            file.getName().equals("C") || file.getName().equals("D");
                                                }
                                            });
                                            if(childFolders !=null && childFolders.length > 0){
                                                childBean.setDir(true);
                                                childBean.setUsbDir(true);
                                                childBean.set_path(child.getPath());
                                                childBean.set_title("USB("+child.getName()+")");
                                                list.add(childBean);
                                            }
                                        }else{
                                            Tool.write_log("doInBackground: USB==="+"3===不存在" );
                                        }
                                    }
                                }
                            }

                    }
                }
            }
            // An empty volume scan sends code 11 and returns early, so the Handler gets either
            // code 11 or the what message, never both.
            if(list.size()<1){
                mHandler.sendEmptyMessage(11);
                return "";
            }
        } else if(mDirPath.equals("/storage/emulated/0") || mDirPath.equals("/data/system/scsi/emulated/0")){
            //内置存储
            File voice = new File(mDirPath+"/VTR8062/VOICE");
            // The entry points at the parent of VOICE, e.g. "/storage/emulated/0/VTR8062", and is
            // titled "VTR8062". If VOICE is missing, the list stays empty and is still sent below
            // with the what code.
            DirRecordFileBean bean = new DirRecordFileBean(false);
            if(voice.exists()){
                bean.setDir(true);
                bean.setUsbDir(true);
                bean.set_path(voice.getParent());
                bean.set_title(new File(voice.getParent()).getName());
                list.add(bean);
            }




        }else  if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                if(files.length > 0){
                    for(File child : files){

                        // A child named VOICE expands into one directory entry per A–D subfolder,
                        // each stamped with that folder's last-modified time.
                        if(child.isDirectory() && child.getName().equals("VOICE")){
                            File[] folders = child.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.getName().equals("A") || file.getName().equals("B") ||
                                            file.getName().equals("C") || file.getName().equals("D");
                                }
                            });
                            if(folders != null){
                                for(File folder : folders){
                                    DirRecordFileBean bean = new DirRecordFileBean(false);
                                    bean.setDir(true);
                                    bean.setUsbDir(false);
                                    // The pattern gives zero-padded fields ordered from year down
                                    // to second.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(folder.lastModified());
                                    String desTime = format.format(cal.getTime());

                                    bean.set_desTime(desTime);
                                    bean.set_path(folder.getPath());
                                    bean.set_title(folder.getName());
                                    list.add(bean);
                                }
                            }
                        }else if( (file.getName().equals("A") || file.getName().equals("B") ||
                                file.getName().equals("C") || file.getName().equals("D"))
                                && ( child.getName().toUpperCase().endsWith(".MP3") || child.getName().toUpperCase
                                 ().endsWith(".WAV"))){
                            DirRecordFileBean bean = new DirRecordFileBean(false);
                            bean.setDir(false);
                            bean.setUsbDir(false);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(child.lastModified());
                            String desTime  = format.format(cal.getTime());
                            bean.set_title(child.getName());
                            bean.set_desTime(desTime);
                            bean.set_path(child.getPath());

                            long duration = AudioUtil.getAudioFileReaderByFilePath(child.getPath()).read(child).getDuration();
                            // A reported duration of 0 falls back to MediaPlayer. If prepare
                            // throws, the duration stays 0; the player is always released.
                            if(duration==0){
                                //采用MediaPlayer获取
                                MediaPlayer player = new MediaPlayer();
                                try {
                                    player.setDataSource(child.getPath());
                                    player.prepare();
                                    duration =  player.getDuration();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                player.release();
                            }
                            // Whatever the duration ends up as, including 0 when both readers
                            // fail, is formatted by Tool.toTime.
                            bean.set_longTime(Tool.toTime(duration));

                            String name = child.getName();
                            // The extension test above guarantees a dot, so lastIndexOf is never
                            // -1 here; "a.b.mp3" gives the base name "a.b".
                            String baseName = name.substring(0, name.lastIndexOf("."));

                            // Three parents up from the file is the folder that holds VOICE; for
                            // /storage/X/VOICE/A/r1.mp3, usbName is "X".
                            String usbName = child.getParentFile().getParentFile().getParentFile().getName();
                            Log.e(TAG, "doInBackground: USB根目录"+usbName );

                            File resultFile ;
                            // With usbName equal to DEVICE_NAME the transcript is looked up at
                            // mResultPath+"A/r1.txt"; otherwise the folder name is inserted,
                            // giving mResultPath+"X/A/r1.txt".
                            if (usbName.equals(Constant.DEVICE_NAME)){
                                resultFile = new File(Constant.mResultPath + child.getParentFile().getName() + "/" + baseName + ".txt");
                            }else{
                                //USB
                                resultFile = new File(Constant.mResultPath + usbName+"/"+child.getParentFile().getName() + "/" + baseName + ".txt");

                            }
                            Log.e(TAG, "doInBackground: "+resultFile.getPath() );
                            // An existing transcript marks the entry as transferred and loads its
                            // text into the bean; otherwise those fields keep their defaults.
                            if(resultFile.exists()){
                                bean.setTransfer(true);
                                bean.set_resultPath(resultFile.getPath());
                                String contentTxt = FileUtils.readTxtContent(resultFile.getPath());
                                bean.set_content(contentTxt);
                            }

                            bean.setCheck(false);
                            list.add(bean);
                        }
                    }

                }
            }else{
                Log.e(TAG, "doInBackground: 无文件" );
            }
            if(list.size()>0){
                // Titles are grouped by getLetter. Titles with the same letter sort by full title,
                // "#" goes after every letter, and other letters sort a–z. For example, "b2", "a1"
                // and "3x" end up as "a1", "b2", "3x".
                Collections.sort(list, new Comparator<DirRecordFileBean>() {
                    @Override
                    public int compare(DirRecordFileBean file1, DirRecordFileBean file2) {
                        if(TextUtils.isEmpty(file1.get_title()) || TextUtils.isEmpty(file2.get_title())){
                            return 1;
                        }
                        String letter1 = getLetter(file1.get_title());
                        String letter2 = getLetter(file2.get_title());
                        Log.e(TAG, "compare: "+letter1 +"==="+letter2 +"==="+letter1.compareTo(letter2));
                        if(letter1.equals(letter2)){
                            return file1.get_title().compareTo(file2.get_title());
                        }else{
                            if("#".equals(letter1)){
                                return 1;
                            }else if("#".equals(letter2)){
                                return -1;
                            }
                            return letter1.compareTo(letter2);
                        }
                    }
                });
            }
        }
        Log.e(TAG, "获取完成...." + list.size());
        // Reached by the internal-storage and generic branches and by a non-empty volume scan; the
        // list, possibly empty, is handed to the Handler as obj.
        Message msg = new Message();
        msg.what = what;
        msg.obj = list;
        mHandler.sendMessage(msg);
        return "";
    }

    /**
     * Returns one lowercase a–z letter for the title's first character, or "#". The result is "#"
     * for an empty title, a leading digit such as "9am", or a first character whose first
     * conversion token does not start with a–z. Only the first character is converted, through the
     * target string of the first token.
     */
    static String getLetter(String title){
        if(TextUtils.isEmpty(title)){
            return "#";
        }
        char first = title.toLowerCase().charAt(0);
        if(Character.isDigit(first)){
            return "#";
        }
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(title.substring(0, 1));
        if(tokens!=null && tokens.size()>0 && tokens.get(0).target.length()>0){
            String letter = (tokens.get(0).target.substring(0,1)).toLowerCase() ;
            char initial = letter.charAt(0);
            if(initial>= 'a' && initial<='z'){
                return letter;
            }
        }

        return "#";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
