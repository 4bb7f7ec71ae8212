/*
 * Carries out server-issued event cleanups on the device and lists the events the device still
 * holds data for. sync fetches pending cleanups over HTTP. For each one not yet done, it commits a
 * block marker and calls clean. It then stores the new generation, marks the cleanup done and
 * acknowledges it; it also acknowledges cleanups already marked done. clean removes the event's
 * offline-queue items, recordings, final MP4 folder, photo folder and gallery videos, and for
 * deletes also its cached assets and snapshots. localEvents merges event ids from snapshots, the
 * offline queue, final-mp4 folders and preferences; cleanLocal runs a local-only reset on one of
 * them.
 */
package br.com.midador;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventCleanupSync {
    private final Context context;
    /**
     * Holds the selected account and event, generation values, download keys and the cleanup-done
     * and cleanup-block markers.
     */
    private final SharedPreferences prefs;
    EventCleanupSync(Context context, SharedPreferences prefs){this.context=context;this.prefs=prefs;}
    /**
     * Entries live in a TreeMap keyed by eventId, so duplicates from different sources merge and
     * the result comes back sorted by id. Only snapshots supply a name, taken from config.name.
     */
    List<JSONObject> localEvents(String account)throws Exception{Map<String,JSONObject>map=new TreeMap<>();var dir=context.getFilesDir();var files=dir.listFiles((f,n)->n.startsWith("event-snapshots")&&n.endsWith(".json"));if(files!=null)for(var f:files){var a=read(f).optJSONArray("snapshots");if(a!=null)for(int i=0;i<a.length();i++){var s=a.getJSONObject(i);if(account.equals(s.optString("accountId")))add(map,s.optString("eventId"),s.optJSONObject("config")==null?"":s.getJSONObject("config").optString("name"));}}
        // Queue items only prove that an event exists, so they pass an empty name; read returns an
        // empty object for a missing file, which leaves q null.
        var q=read(new File(dir,"android-gallery-send-offline-queue.json")).optJSONArray("items");if(q!=null)for(int i=0;i<q.length();i++){var o=q.getJSONObject(i);if(account.equals(o.optString("accountId")))add(map,o.optString("eventId"),"");}
        // Each subfolder of final-mp4/<account> is taken as an event id.
        var p=new File(dir,"final-mp4/"+account).listFiles();if(p!=null)for(var f:p)if(f.isDirectory())add(map,f.getName(),"");
        // The selected event in preferences counts only when its stored accountId is this account.
        if(account.equals(prefs.getString("accountId","")))add(map,prefs.getString("eventId",""),prefs.getString("eventName",""));return new ArrayList<>(map.values());}
    /**
     * Ids not matching evt_ plus letters, digits, underscores or hyphens are dropped, including
     * the empty string. A later non-empty name replaces the stored one, but an empty one never
     * does. For example, snapshot "Show" then queue "" for evt_a leaves "Show".
     */
    private static void add(Map<String,JSONObject>m,String id,String name)throws Exception{if(!id.matches("evt_[a-zA-Z0-9_-]+"))return;var old=m.get(id);if(old==null)m.put(id,new JSONObject().put("eventId",id).put("eventName",name));else if(!name.isEmpty())old.put("eventName",name);}
    /**
     * Action "reset" makes delete false, so snapshots and cached assets survive. localOnly keeps
     * the event's download keys.
     */
    void cleanLocal(String account,JSONObject local)throws Exception{if(!account.matches("acc_[a-zA-Z0-9_-]+")||!local.getString("eventId").matches("evt_[a-zA-Z0-9_-]+"))throw new IOException("Evento invalido");clean(account,new JSONObject().put("eventId",local.getString("eventId")).put("eventName",local.optString("eventName")).put("action","reset").put("localOnly",true));}
    /**
     * For example, key("acc_1","evt_2") gives "event-generation-acc_1-evt_2".
     */
    static String key(String account,String event){return "event-generation-"+account+"-"+event;}
    // Resolves the event of a request path (directly or via a queued media item) and returns its stored generation.
    String generation(String path){try{String[]parts=path.split("\\?")[0].split("/");String event="";if(parts.length>4&&parts[2].equals("device")&&parts[3].equals("events"))event=parts[4];else if(parts.length>4&&parts[3].equals("media-queue")){var items=read(new File(context.getFilesDir(),"android-gallery-send-offline-queue.json")).optJSONArray("items");if(items!=null)for(int i=0;i<items.length();i++){var item=items.getJSONObject(i);if(parts[4].equals(item.optString("mediaItemId"))){event=item.getString("eventId");break;}}}String account=prefs.getString("loginAccountId",prefs.getString("accountId",""));return prefs.getString(key(account,event),"");}catch(Exception e){return "";}}
    // The cleanup-block marker is committed before cleaning and removed only once the cleanup is recorded as done.
    boolean sync(String baseUrl,String token,String account)throws Exception{if(token.isEmpty()||account.isEmpty())return false;JSONArray items=request(baseUrl,token,"/v1/device/event-cleanups",false).getJSONArray("data");boolean changed=false;for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);String id=item.getString("id"),event=item.getString("eventId");if(!event.matches("evt_[a-zA-Z0-9_-]+")||!account.matches("acc_[a-zA-Z0-9_-]+"))throw new IOException("Evento invalido");if(!prefs.getBoolean("cleanup-done-"+id,false)){if(!prefs.edit().putBoolean("cleanup-block-"+account+"-"+event,true).commit())throw new IOException("Falha ao registrar limpeza");clean(account,item);if(!prefs.edit().putString(key(account,event),item.getString("generation")).putBoolean("cleanup-done-"+id,true).remove("cleanup-block-"+account+"-"+event).commit())throw new IOException("Falha ao concluir limpeza");changed=true;}request(baseUrl,token,"/v1/device/event-cleanups/"+id+"/ack",true);}return changed;}
    // Recordings named only by the event name hash are removed only when that name belongs to this single event.
    private void clean(String account,JSONObject cleanup)throws Exception{String event=cleanup.getString("eventId"),name=cleanup.getString("eventName");boolean delete=cleanup.getString("action").equals("delete");var dir=context.getFilesDir();var queueFile=new File(dir,"android-gallery-send-offline-queue.json");var queue=read(queueFile);var items=queue.optJSONArray("items");var kept=new JSONArray();Set<String>mediaSha=new HashSet<>(),others=new HashSet<>(),eventFiles=new HashSet<>();if(items!=null)for(int i=0;i<items.length();i++){var item=items.getJSONObject(i);boolean matches=account.equals(item.optString("accountId"))&&event.equals(item.optString("eventId"));String sha=item.optString("mediaSha256");if(matches){mediaSha.add(sha);String finalSha=item.optString("finalSha256");if(finalSha.length()>=12)eventFiles.add("midador-"+item.getString("mediaItemId")+"-"+finalSha.substring(0,12)+".mp4");}else{others.add(sha);kept.put(item);}}
        // Recordings are matched two ways. A file whose SHA-256 equals a media hash of this
        // event's queue items, and of no other item, is removed. Otherwise a file named
        // capture_<hex String.hashCode of the trimmed, lowercased name>_ is removed only if every
        // snapshot with that name hash is this exact account:event. If not, the method throws
        // before anything is deleted. The photos folder is a name-based UUID of "account:event",
        // and gallery videos are deleted by display name.
        var recordings=new File(dir,"recordings");String legacyPrefix="capture_"+Integer.toHexString(name.trim().toLowerCase(Locale.US).hashCode())+"_";Set<String>sameLegacy=new HashSet<>();var events=dir.listFiles((f,n)->n.startsWith("event-snapshots")&&n.endsWith(".json"));if(events!=null)for(var f:events){var a=read(f).optJSONArray("snapshots");if(a!=null)for(int i=0;i<a.length();i++){var s=a.getJSONObject(i);String c=s.optJSONObject("config")==null?"":s.getJSONObject("config").optString("name");if(Integer.toHexString(c.trim().toLowerCase(Locale.US).hashCode()).equals(Integer.toHexString(name.trim().toLowerCase(Locale.US).hashCode())))sameLegacy.add(s.optString("accountId")+":"+s.optString("eventId"));}}List<File>legacy=new ArrayList<>();var recordingFiles=recordings.listFiles();if(recordingFiles!=null)for(var f:recordingFiles)if(f.isFile()){String sha=sha(f);if(mediaSha.contains(sha)&&!others.contains(sha))legacy.add(f);else if(!name.isEmpty()&&f.getName().startsWith(legacyPrefix))if(sameLegacy.size()==1&&sameLegacy.contains(account+":"+event)&&!others.contains(sha))legacy.add(f);else throw new IOException("Arquivos antigos com nome de evento repetido exigem revisao antes de apagar");}for(var f:legacy)removeSafe(f,dir);removeSafe(new File(dir,"final-mp4/"+account+"/"+event),dir);removeSafe(new File(dir,"photos/"+UUID.nameUUIDFromBytes((account+":"+event).getBytes(StandardCharsets.UTF_8))),dir);for(String file:eventFiles)context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.Media.DISPLAY_NAME+"=?" ,new String[]{file});
        // Cache folders are keyed by the SHA-256 of account and event. A snapshot file is
        // rewritten only when it has a snapshots array.
        if(delete){removeSafe(new File(context.getCacheDir(),"event-overlays/"+sha(account)+"/"+sha(event)),context.getCacheDir());removeSafe(new File(context.getCacheDir(),"event-music/"+sha(account)+"/"+sha(event)),context.getCacheDir());if(events!=null)for(var f:events){var j=read(f);var a=j.optJSONArray("snapshots");var k=new JSONArray();if(a!=null){for(int i=0;i<a.length();i++){var s=a.getJSONObject(i);if(!account.equals(s.optString("accountId"))||!event.equals(s.optString("eventId")))k.put(s);}j.put("snapshots",k);write(f,j);}}}
        // The queue is rewritten only after every removal succeeds, so a failed run leaves the
        // event's items in place and a retry can find its files again.
        if(items!=null){queue.put("items",kept);write(queueFile,queue);}
        // Download keys are matched by prefix, including the deviceId, and stay for local-only
        // resets. Preview keys go whenever this is the selected event, while the selection itself
        // is cleared only on delete.
        var e=prefs.edit();String download="event-download-"+account+"-"+prefs.getString("deviceId","")+"-"+event;if(!cleanup.optBoolean("localOnly"))for(String key:prefs.getAll().keySet())if(key.startsWith(download))e.remove(key);if(event.equals(prefs.getString("eventId","")))e.remove("finalPreviewEventId").remove("finalPreviewVideoPath");if(delete&&event.equals(prefs.getString("eventId","")))e.remove("eventId").remove("eventName").remove("eventSlug").remove("eventVersion");if(!e.commit())throw new IOException("Falha ao limpar preferencias");}
    /**
     * The target's canonical path must start with root plus a separator, which rejects the root
     * itself and paths escaping through ".." or links. Children are removed first. A missing
     * target is a no-op, and any failed delete throws, leaving earlier removals done.
     */
    private static void removeSafe(File target,File root)throws IOException{String base=root.getCanonicalPath()+File.separator;if(!target.getCanonicalPath().startsWith(base))throw new IOException("Caminho fora do app");if(!target.exists())return;if(target.isDirectory()){File[]children=target.listFiles();if(children==null)throw new IOException("Pasta indisponivel");for(var c:children)removeSafe(c,root);}if(!target.delete())throw new IOException("Arquivo em uso; tente novamente");}
    /**
     * A missing file or a directory yields an empty object instead of an error.
     */
    static JSONObject read(File f)throws Exception{return f.isFile()?new JSONObject(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8)):new JSONObject();}
    /**
     * Content goes to a ".cleanup.tmp" sibling and is synced to disk before it replaces the
     * target, so the target never holds a partly written file.
     */
    private static void write(File f,JSONObject o)throws IOException{var temp=new File(f.getPath()+".cleanup.tmp");try(var out=new FileOutputStream(temp)){out.write(o.toString().getBytes(StandardCharsets.UTF_8));out.getFD().sync();}Files.move(temp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING);}
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256. The string
     * form hashes UTF-8 bytes, and the file form streams 64 KiB chunks.
     */
    private static String hex(byte[]bytes){var b=new StringBuilder();for(var x:bytes)b.append(String.format(Locale.US,"%02x",x));return b.toString();}static String sha(String value)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}private static String sha(File value)throws Exception{var d=MessageDigest.getInstance("SHA-256");try(var in=new FileInputStream(value)){var b=new byte[65536];int r;while((r=in.read(b))!=-1)d.update(b,0,r);}return hex(d.digest());}
    /**
     * Trailing slashes are stripped from baseUrl, and redirects are not followed. Any status other
     * than 200 throws. The body is limited to 1048576 bytes, checked after each chunk, and must
     * parse as a JSON object.
     */
    private static JSONObject request(String baseUrl,String token,String path,boolean post)throws Exception{var connection=(HttpURLConnection)new URL(baseUrl.replaceAll("/+$","")+path).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(5000);connection.setReadTimeout(10000);connection.setRequestMethod(post?"POST":"GET");connection.setRequestProperty("Authorization","Bearer "+token);try{if(connection.getResponseCode()!=200)throw new IOException("Limpeza indisponivel");try(InputStream in=connection.getInputStream();var out=new ByteArrayOutputStream()){var b=new byte[4096];int r;while((r=in.read(b))!=-1){out.write(b,0,r);if(out.size()>1048576)throw new IOException("Resposta grande");}return new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));}}finally{connection.disconnect();}}
}
