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

/**
 * Scans one directory level for recordings and posts the result list to the handler with the given
 * what code; the returned string is always empty and unused.
 */
public class AudioDirListTask extends AsyncTask<Void,Void,String>{
    private static final String TAG = "AudioListTask";
    private Handler mHandler;
    private String mDirPath;

    private int what;
    public AudioDirListTask(Handler h,String dirPath,int what){
        this.mHandler = h;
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
        // Storage roots: each child volume is offered as a USB entry only if it holds a VOICE
        // folder with at least one of the subfolders A, B, C or D. Children named self, emulated
        // or containing sdcard are skipped.
        if((mDirPath.equals("/storage") ||mDirPath.equals("/data/system/scsi"))&& file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            if(files!=null && files.length >0){
                for(File file1 :files){
                    final DirRecordFileBean bean = new DirRecordFileBean(false);
                    // Built on every pass but never read.
                    File sdCardDir = new File(Constant.SD_PATH);
                    Log.e(TAG, "doInBackground: USB==1==="+file1.getPath() );

                    Tool.write_log("Tool.getMobileBrand() = "+file1.getPath());
                    if(!file1.getName().equals("self") && !file1.getName().equals("emulated") && !file1.getName().contains("sdcard")){
                        File file2 = new File(file1.getPath()+"/VOICE");
                            if(file2.exists()){
                                File[] files2 = file2.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        return file.getName().equals("A") || file.getName().equals("B") ||
                                                file.getName().equals("C") || file.getName().equals("D");
                                    }
                                });
                                if(files2 !=null && files2.length > 0){
                                    bean.setDir(true);
                                    bean.setUsbDir(true);
                                    bean.set_path(file1.getPath());
                                    bean.set_title("USB("+file1.getName()+")");
                                    list.add(bean);
                                }
                            }else{
                                // No VOICE directly under the volume, so one level deeper is
                                // tried, covering volumes that are mounted one directory further
                                // down.
                                File[] files2 = file1.listFiles();
                                if(files2 !=null && files2.length>0){
                                    for(File file3 :files2){
                                        DirRecordFileBean bean1= new DirRecordFileBean(false);
                                        File file4 = new File(file3.getPath()+"/VOICE");
                                        Tool.write_log("doInBackground: USB==="+"2==="+file4.getPath());
                                        if(file4.exists()){
                                            Tool.write_log("doInBackground: USB==="+"3==="+"USB("+file3.getName()+")");
                                            File[] files3 = file4.listFiles(new FileFilter() {
                                                @Override
                                                public boolean accept(File file) {
                                                    return file.getName().equals("A") || file.getName().equals("B") ||
                                                            file.getName().equals("C") || file.getName().equals("D");
                                                }
                                            });
                                            if(files3 !=null && files3.length > 0){
                                                bean1.setDir(true);
                                                bean1.setUsbDir(true);
                                                bean1.set_path(file3.getPath());
                                                bean1.set_title("USB("+file3.getName()+")");
                                                list.add(bean1);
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
            // Code 11 is sent instead of the what message when no volume qualifies, so the handler
            // gets only one of the two messages, never both.
            if(list.size()<1){
                mHandler.sendEmptyMessage(11);
                return "";
            }
        } else if(mDirPath.equals("/storage/emulated/0") || mDirPath.equals("/data/system/scsi/emulated/0")){
            //内置存储
            File file1 = new File(mDirPath+"/VTR8062/VOICE");
            // Internal storage yields at most one entry, pointing at the VTR8062 folder (the
            // parent of VOICE), titled by that folder's name.
            DirRecordFileBean bean = new DirRecordFileBean(false);
            if(file1.exists()){
                bean.setDir(true);
                bean.setUsbDir(true);
                bean.set_path(file1.getParent());
                bean.set_title(new File(file1.getParent()).getName());
                list.add(bean);
            }




        }else  if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                if(files.length > 0){
                    for(File file1 : files){

                        if(file1.isDirectory() && file1.getName().equals("VOICE")){
                            File[] fs = file1.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    return file.getName().equals("A") || file.getName().equals("B") ||
                                            file.getName().equals("C") || file.getName().equals("D");
                                }
                            });
                            if(fs != null){
                                for(File f : fs){
                                    DirRecordFileBean bean = new DirRecordFileBean(false);
                                    bean.setDir(true);
                                    bean.setUsbDir(false);
                                    // Time is formatted as yyyy/MM/dd HH:mm:ss, for example
                                    // 2020/03/05 14:07:09.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(f.lastModified());
                                    String desTime = format.format(cal.getTime());

                                    bean.set_desTime(desTime);
                                    bean.set_path(f.getPath());
                                    bean.set_title(f.getName());
                                    list.add(bean);
                                }
                            }
                        }else if( (file.getName().equals("A") || file.getName().equals("B") ||
                                file.getName().equals("C") || file.getName().equals("D"))
                                && ( file1.getName().toUpperCase().endsWith(".MP3") || file1.getName().toUpperCase
                                 ().endsWith(".WAV"))){
                            DirRecordFileBean bean = new DirRecordFileBean(false);
                            bean.setDir(false);
                            bean.setUsbDir(false);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(file1.lastModified());
                            String desTime  = format.format(cal.getTime());
                            bean.set_title(file1.getName());
                            bean.set_desTime(desTime);
                            bean.set_path(file1.getPath());

                            long duration = AudioUtil.getAudioFileReaderByFilePath(file1.getPath()).read(file1).getDuration();
                            // A reported duration of 0 falls back to MediaPlayer. If prepare
                            // throws, the duration stays 0; the player is always released.
                            if(duration==0){
                                //采用MediaPlayer获取
                                MediaPlayer player = new MediaPlayer();
                                try {
                                    player.setDataSource(file1.getPath());
                                    player.prepare();
                                    duration =  player.getDuration();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                player.release();
                            }
                            bean.set_longTime(Tool.toTime(duration));

                            String name = file1.getName();
                            // The name is cut at the last dot, so a.b.mp3 becomes a.b. The filter
                            // guarantees a dot is present.
                            String tempName = name.substring(0, name.lastIndexOf("."));

                            // This takes the name three levels up from the file, which for
                            // /storage/X/VOICE/A/f.mp3 is X. A match with DEVICE_NAME marks
                            // internal storage.
                            String usbPath = file1.getParentFile().getParentFile().getParentFile().getName();
                            Log.e(TAG, "doInBackground: USB根目录"+usbPath );

                            File f ;
                            // Internal results are stored at mResultPath/A/name.txt, while USB
                            // results add the volume name: mResultPath/X/A/name.txt.
                            if (usbPath.equals(Constant.DEVICE_NAME)){
                                f = new File(Constant.mResultPath + file1.getParentFile().getName() + "/" + tempName + ".txt");
                            }else{
                                //USB
                                f = new File(Constant.mResultPath + usbPath+"/"+file1.getParentFile().getName() + "/" + tempName + ".txt");

                            }
                            Log.e(TAG, "doInBackground: "+f.getPath() );
                            // If a transcript exists, the file is marked as transferred and its
                            // text is loaded eagerly.
                            if(f.exists()){
                                bean.setTransfer(true);
                                bean.set_resultPath(f.getPath());
                                String contentTxt = FileUtils.readTxtContent(f.getPath());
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
                Collections.sort(list, new Comparator<DirRecordFileBean>() {
                    @Override
                    public int compare(DirRecordFileBean file1, DirRecordFileBean file2) {
                        // Returns 1 when either title is empty, even if both are empty, so this
                        // ordering is not symmetric for such entries.
                        if(TextUtils.isEmpty(file1.get_title()) || TextUtils.isEmpty(file2.get_title())){
                            return 1;
                        }
                        String l1 = getLetter(file1.get_title());
                        String l2 = getLetter(file2.get_title());
                        Log.e(TAG, "compare: "+l1 +"==="+l2 +"==="+l1.compareTo(l2));
                        if(l1.equals(l2)){
                            return file1.get_title().compareTo(file2.get_title());
                        }else{
                            // Entries under # (digits or non-letters) sort after every lettered
                            // group. Within the same group, titles compare as raw strings.
                            if("#".equals(l1)){
                                return 1;
                            }else if("#".equals(l2)){
                                return -1;
                            }
                            return l1.compareTo(l2);
                        }
                    }
                });
            }
        }
        // The what message is sent for every path except the empty-storage-root case, even when
        // the list is empty.
        Log.e(TAG, "获取完成...." + list.size());
        Message mgs = new Message();
        mgs.what = what;
        mgs.obj = list;
        mHandler.sendMessage(mgs);
        return "";
    }

    /**
     * Returns the lowercase a to z initial of the title's first character, converted to pinyin via
     * HanziToPinyin for Chinese. Empty titles, leading digits, or anything that doesn't map to a
     * to z return #.
     */
    static String getLetter(String c){
        if(TextUtils.isEmpty(c)){
            return "#";
        }
        char a = c.toLowerCase().charAt(0);
        if(Character.isDigit(a)){
            return "#";
        }
        ArrayList<HanziToPinyin.Token> l = HanziToPinyin.getInstance().get(c.substring(0, 1));
        if(l!=null && l.size()>0 && l.get(0).target.length()>0){
            String f = (l.get(0).target.substring(0,1)).toLowerCase() ;
            char aa = f.charAt(0);
            if(aa>= 'a' && aa<='z'){
                return f;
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
