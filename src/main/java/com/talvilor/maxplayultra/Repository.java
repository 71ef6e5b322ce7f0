/*
 * Holds the account, session and catalog state and routes every network call. A provisioning panel
 * supplies config, servers, trials, remote activation and device registration. A media server's
 * player_api.php supplies categories, streams, details and EPG, unless an M3U playlist stands in
 * for it. A login path (loginAt, startTrial, startRemote or loadM3u) must set server, username,
 * password and session before sync, detail, epg or playUrl build URLs from them. Catalog responses
 * are cached in Store under the session key, so one account's cache never answers for another.
 * Credentials and tokens are kept in SharedPreferences, encrypted through Vault.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class Repository {
    /**
     * Receives a short status message before each slow step, such as each server tried or each
     * catalog kind loaded.
     */
    interface Progress { void step(String message); }
    /**
     * One catalog entry built from its raw JSON, which is kept whole so playUrl, detail and epg
     * can read fields not copied out. duration and position are the only mutable fields and are
     * never set here.
     */
    static final class Item { final String kind, id, name, image, category, extension, searchName, searchText; final Set<String> categoryIds; final JSONObject json; long duration, position;
        /**
         * The id key depends on kind: series reads series_id, episode reads id, any other kind
         * reads stream_id, and each falls back to id. The image tries stream_icon, then cover,
         * then info.movie_image, then "". searchText joins the name with cast, actors and director
         * from the top level and from info.
         */
        Item(String kind, JSONObject value) { this.kind=kind; json=value; id=value.optString(kind.equals("series")?"series_id":kind.equals("episode")?"id":"stream_id", value.optString("id")); name=value.optString("name", value.optString("title","Sem título")); image=value.optString("stream_icon", value.optString("cover", value.optJSONObject("info")!=null?value.optJSONObject("info").optString("movie_image"):"")); category=value.optString("category_id"); extension=Rules.mediaExtension(value.opt("container_extension")); searchName=Rules.fold(name); JSONObject extra=value.optJSONObject("info"); searchText=Rules.fold(name+" "+value.optString("cast")+" "+value.optString("actors")+" "+value.optString("director")+" "+(extra!=null?extra.optString("cast")+" "+extra.optString("actors")+" "+extra.optString("director"):""));
            Set<String> ids=new HashSet<>(); Object direct=value.opt("category_id");
            // category_id may be a JSON array or a single value, and an empty single value is not
            // added. Any category_ids entries are merged in, and the set is frozen.
            if(direct instanceof JSONArray){JSONArray values=(JSONArray)direct; for(int i=0;i<values.length();i++)ids.add(values.optString(i));}else if(!category.isEmpty())ids.add(category); JSONArray extrasIds=value.optJSONArray("category_ids"); if(extrasIds!=null)for(int i=0;i<extrasIds.length();i++)ids.add(extrasIds.optString(i)); categoryIds=Collections.unmodifiableSet(ids); } }
    static final class Category { final String id,name; Category(String id,String name){this.id=id;this.name=name;} }
    static final String PANEL="panel.example";
    /**
     * http bounds a connect at 12 s, a read at 45 s and a whole call at 65 s. catalogNetworkCalls
     * counts only the catalog list requests that fetch recognises.
     */
    final Context context; final Store db; final WeatherStore weatherStore; final SharedPreferences prefs; final Vault vault; final ExecutorService io=Executors.newFixedThreadPool(3); final ExecutorService epgIo=Executors.newSingleThreadExecutor(); final AtomicInteger catalogNetworkCalls=new AtomicInteger(); final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(45,TimeUnit.SECONDS).callTimeout(65,TimeUnit.SECONDS).build();
    /**
     * These fields are read and replaced across threads, hence volatile fields and concurrent
     * maps. Catalog lists are swapped whole rather than edited, which index relies on.
     */
    volatile String server="", username="", password="", session="", m3u="", trialServer=""; volatile boolean remoteSession; volatile int remoteRevision; volatile JSONObject account=new JSONObject(), config=new JSONObject(); volatile JSONArray servers=new JSONArray(); final Map<String,List<Item>> catalogs=new ConcurrentHashMap<>(); final Map<String,List<Category>> categories=new ConcurrentHashMap<>(); private final Object xmltvLock=new Object(); final Map<String,CatalogIndex> indexes=new ConcurrentHashMap<>(); final Map<String,Long> loadedAt=new ConcurrentHashMap<>();
    Repository(Context context){ this.context=context; db=new Store(context); prefs=context.getSharedPreferences("preferences",Context.MODE_PRIVATE); vault=new Vault(context); initializePreferences(prefs); weatherStore=new WeatherStore(prefs,io); restoreSupportSnapshot(); }
    /**
     * A cached CatalogIndex is reused only while it was built from the very same list objects now
     * in catalogs and categories, compared by reference. Any load that puts a new list therefore
     * forces a rebuild on the next call, and the lock stops two threads building at once.
     */
    synchronized CatalogIndex index(String kind){ List<Item> source=catalogs.getOrDefault(kind,Collections.emptyList()); List<Category> groups=categories.getOrDefault(kind,Collections.emptyList()); CatalogIndex value=indexes.get(kind); if(value==null||value.source!=source||value.categories!=groups){value=new CatalogIndex(source,groups);indexes.put(kind,value);} return value; }
    /**
     * Returns false when an M3U playlist is active, when auto_refresh is off, or when the kind
     * loaded within the TTL. The TTL is at least one hour: refresh_hours 0 gives 3,600,000 ms, and
     * the default 12 gives 43,200,000 ms.
     */
    boolean refreshKind(String kind)throws Exception{if(!m3u.isEmpty()||!prefs.getBoolean("auto_refresh",true))return false; long ttl=Math.max(1,config.optLong("refresh_hours",12))*3600000L; if(catalogs.containsKey(kind)&&System.currentTimeMillis()-loadedAt.getOrDefault(kind,0L)<ttl)return false; loadKind(kind,false,ttl); return true;}
    /**
     * Movie kinds use the vod actions, so this asks for get_vod_categories and then
     * get_vod_streams. Series streams come from get_series.
     */
    void loadKind(String kind,boolean force,long ttl)throws Exception{String pathKind=kind.equals("movie")?"vod":kind;JSONArray cats=new JSONArray(cachedApi("get_"+pathKind+"_categories",null,null,force,ttl));
        List<Category> catList=new ArrayList<>();for(int i=0;i<cats.length();i++){JSONObject o=cats.optJSONObject(i);if(o!=null)catList.add(new Category(o.optString("category_id"),o.optString("category_name")));}
        // Categories are published before streams are fetched, so if the stream call fails or is
        // interrupted, the new categories sit beside the previous item list.
        categories.put(kind,Collections.unmodifiableList(catList));JSONArray streams=new JSONArray(cachedApi(kind.equals("series")?"get_series":"get_"+pathKind+"_streams",null,null,force,ttl));
        // Checked once per item, so cancelling a large catalog stops the parse without publishing
        // a partial list.
        List<Item> items=new ArrayList<>();for(int i=0;i<streams.length();i++){if(Thread.currentThread().isInterrupted())throw new InterruptedException();JSONObject o=streams.optJSONObject(i);if(o!=null)items.add(new Item(kind,o));}
        // The timestamp is set only after a full load, and refreshKind measures the TTL from it.
        catalogs.put(kind,Collections.unmodifiableList(items));loadedAt.put(kind,System.currentTimeMillis());Log.i("MaxPlayCatalog","Loaded kind="+kind+" categories="+catList.size()+" items="+items.size());
    }
    /**
     * Seeds autoplay as on only when the key is absent, so a user's own choice is never
     * overwritten.
     */
    static void initializePreferences(SharedPreferences prefs){if(!prefs.contains("autoplay"))prefs.edit().putBoolean("autoplay",true).commit();}
    /**
     * Keeps a stored value only if it is exactly seven characters from A-Z and 0-9, and otherwise
     * draws a new one from SecureRandom. It is saved with commit and throws if the write fails.
     * The lock stops two callers generating different IDs.
     */
    synchronized String friendlyDeviceId(){String value=prefs.getString("friendly_device_id","");if(!value.matches("[A-Z0-9]{7}")){String alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";SecureRandom random=new SecureRandom();StringBuilder built=new StringBuilder();for(int i=0;i<7;i++)built.append(alphabet.charAt(random.nextInt(alphabet.length())));value=built.toString();if(!prefs.edit().putString("friendly_device_id",value).commit())throw new IllegalStateException("Não foi possível salvar o ID do dispositivo");}return value;}
    /**
     * A random UUID made once, then reused. It is saved with apply, so the write is asynchronous.
     */
    String deviceId(){String value=prefs.getString("device_id","");if(value.isEmpty()){value=UUID.randomUUID().toString();prefs.edit().putString("device_id",value).apply();}return value;}
    /**
     * config is persisted as support_config so restoreSupportSnapshot can bring it back at the
     * next start. An empty server list aborts here instead of failing later inside loginAt.
     */
    void loadPanel()throws Exception{config=panel("config.php").getJSONObject("data");prefs.edit().putString("support_config",config.toString()).apply();servers=panel("servers.php").getJSONArray("data");if(servers.length()==0)throw new IOException("Nenhum servidor ativo no painel.");}
    JSONObject panel(String file)throws Exception{return new JSONObject(fetch("https://"+PANEL+"/api/"+file,null));}
    /**
     * Only http and https addresses are accepted. Any non-success status, a missing body or an
     * oversized body becomes an IOException carrying a user-facing message.
     */
    String fetch(String address,JSONObject post)throws Exception{
        HttpUrl url=HttpUrl.parse(address);if(url==null||!Arrays.asList("https","http").contains(url.scheme()))throw new IOException("Endereço inválido.");
        // The action query parameter decides whether this call counts as a catalog request, for
        // example get_live_streams or get_vod_categories.
        String action=url.queryParameter("action");if(action!=null&&(action.endsWith("_categories")||action.equals("get_series")||action.endsWith("_streams")))catalogNetworkCalls.incrementAndGet();
        Request.Builder builder=new Request.Builder().url(url).header("User-Agent","MaxPlayUltra/1.0.0");
        // The bearer token is sent only to the panel host, and only after registerDevice has
        // stored one.
        if(url.host().equals(PANEL)){String encrypted=prefs.getString("device_token","");if(!encrypted.isEmpty())builder.header("Authorization","Bearer "+vault.decrypt(encrypted));}
        if(post!=null)builder.post(RequestBody.create(post.toString(),MediaType.get("application/json; charset=utf-8")));
        IOException last=null;
        // A failed GET is retried once when the read error allows it.
        for(int attempt=0;attempt<2;attempt++){
            Call call=http.newCall(builder.build());
            try(Response response=call.execute()){
                // A null body fails with the HTTP code when the status was not a success.
                ResponseBody responseBody=response.body();if(responseBody==null)throw new IOException(response.isSuccessful()?"Servidor retornou resposta vazia.":"Servidor retornou HTTP "+response.code()+".");String body=response.body().string();
                // On an error status, a JSON error field is used as the message if present. A body
                // that is not JSON falls through to the generic HTTP code message.
                if(!response.isSuccessful()){try{String error=new JSONObject(body).optString("error","");if(!error.isEmpty())throw new IOException(error);}catch(JSONException ignored){}throw new IOException("Servidor retornou HTTP "+response.code()+".");}
                // The cap counts characters, 60,000,000 of them, and applies after the body is
                // read.
                if(body.length()>60_000_000)throw new IOException("Resposta excedeu o tamanho permitido.");return body;
            }catch(IOException error){last=error;if(Thread.currentThread().isInterrupted()||call.isCanceled())throw new InterruptedException("Operação cancelada");if(attempt!=0||post!=null||!NetworkErrors.retryRead(error,false,false))break;}
        }
        // The last IOException is reported through NetworkErrors.message and kept as the cause.
        throw new IOException(NetworkErrors.message(last),last);
    }
    /**
     * Asks the panel for trial access for this device. The returned data is stored encrypted under
     * pending_trial with commit before returning. startTrial removes that entry once login
     * succeeds or the trial has expired.
     */
    JSONObject requestTrial()throws Exception{
        JSONObject payload=new JSONObject().put("friendly_device_id",friendlyDeviceId()).put("device_id",deviceId());
        JSONObject response=new JSONObject(fetch("https://"+PANEL+"/api/trial.php",payload));
        if(!response.optBoolean("success"))throw new IOException("Não foi possível liberar seu teste. Fale com o suporte.");
        JSONObject data=response.optJSONObject("data");if(data==null)throw new IOException("Não foi possível liberar seu teste. Fale com o suporte.");
        // The parsed result is discarded here, and startTrial parses the same data again.
        TrialAccess.parse(data);
        if(!prefs.edit().putString("pending_trial",vault.encrypt(data.toString())).commit())throw new IOException("Não foi possível salvar seu teste neste aparelho.");
        return data;
    }
    /**
     * Requests a trial, logs in to the server it names with credentials remembered, then loads all
     * catalogs.
     */
    void startTrial(Progress progress)throws Exception{
        JSONObject data=requestTrial();TrialAccess access=TrialAccess.parse(data);
        // expires is compared in epoch seconds, and 0 or less skips the check.
        if(access.expires>0&&access.expires<=System.currentTimeMillis()/1000L){prefs.edit().remove("pending_trial").commit();throw new IOException("Assinatura vencida. Fale com o suporte para continuar assistindo.");}
        progress.step("Conectando seu teste grátis...");loginAt(access.username,access.password,true,progress,access.server);prefs.edit().remove("pending_trial").commit();sync(false,progress);
    }
    /**
     * Makes or reuses a 64-hex-character token, from 32 random bytes, that identifies this device
     * to the activation endpoint. If the panel returns a different token, that one replaces the
     * stored one. Synchronized so concurrent calls share one token.
     */
    synchronized JSONObject remoteActivation()throws Exception{
        String encrypted=prefs.getString("remote_token","");String token;if(encrypted.isEmpty()){byte[]raw=new byte[32];new SecureRandom().nextBytes(raw);StringBuilder value=new StringBuilder();for(byte item:raw)value.append(String.format("%02x",item));token=value.toString();if(!prefs.edit().putString("remote_token",vault.encrypt(token)).commit())throw new IOException("Não foi possível salvar a ativação.");}else token=vault.decrypt(encrypted);
        JSONObject payload=new JSONObject().put("friendly_device_id",friendlyDeviceId()).put("device_id",deviceId()).put("token",token);
        JSONObject response=new JSONObject(fetch("https://"+PANEL+"/api/activation.php",payload));JSONObject data=response.optJSONObject("data");
        if(!response.optBoolean("success")||data==null)throw new IOException("Não foi possível verificar sua ativação. Fale com o suporte.");
        String assignedToken=data.optString("token");if(!assignedToken.isEmpty()&&!assignedToken.equals(token))prefs.edit().putString("remote_token",vault.encrypt(assignedToken)).commit();
        return data;
    }
    /**
     * An m3u_url pointing at get.php with username and password parameters is treated as a server
     * login. Any other URL is loaded as a plain M3U playlist.
     */
    void startRemote(JSONObject data,Progress progress)throws Exception{
        if(!data.optBoolean("active"))throw new IOException("Conta desativada. Fale com o suporte para continuar assistindo.");
        String source=data.optString("m3u_url");HttpUrl url=HttpUrl.parse(source);if(url==null)throw new IOException("Não foi possível preparar seu acesso. Fale com o suporte.");
        progress.step("Ativação recebida. Carregando seu conteúdo...");
        // remoteSession is set after loginAt and loadM3u because both reset it to false.
        // saveCredentials runs after that so the flag is persisted.
        if(url.encodedPath().endsWith("/get.php")&&url.queryParameter("username")!=null&&url.queryParameter("password")!=null){
            TrialAccess access=TrialAccess.parse(data);loginAt(access.username,access.password,true,progress,access.server);remoteSession=true;remoteRevision=data.optInt("revision");saveCredentials(true);sync(false,progress);
        }else{loadM3u(source,false);remoteSession=true;remoteRevision=data.optInt("revision");saveSupportSnapshot();saveCredentials(true);}
    }
    /**
     * Saved without the password, so support screens can show the account after a restart.
     */
    void saveSupportSnapshot()throws JSONException{prefs.edit().putString("support_account",new JSONObject().put("username",username).put("server",server).put("account",account).toString()).apply();}
    /**
     * Runs in the constructor. Unreadable JSON leaves the defaults in place, and a missing saved
     * account keeps the current empty one.
     */
    void restoreSupportSnapshot(){try{config=new JSONObject(prefs.getString("support_config","{}"));JSONObject saved=new JSONObject(prefs.getString("support_account","{}"));username=saved.optString("username");server=saved.optString("server");JSONObject savedAccount=saved.optJSONObject("account");if(savedAccount!=null)account=savedAccount;}catch(JSONException ignored){}}
    /**
     * Returns false when nothing was remembered. server is not restored here; resumeLogin or
     * loadM3u must set it before any API URL is built.
     */
    boolean restore()throws Exception{String encrypted=prefs.getString("credentials","");if(encrypted.isEmpty())return false;JSONObject o=new JSONObject(vault.decrypt(encrypted));username=o.optString("username");password=o.optString("password");m3u=o.optString("m3u");trialServer=o.optString("trial_server");remoteSession=o.optBoolean("remote_session");remoteRevision=o.optInt("remote_revision");return true;}
    /**
     * A trial login stays pinned to its own server, because trialServer was restored along with
     * the credentials.
     */
    void resumeLogin(Progress progress)throws Exception{loginAt(username,password,true,progress,trialServer);}
    void login(String user,String pass,boolean remember,Progress progress)throws Exception{loginAt(user,pass,remember,progress,"");}
    /**
     * Tries the panel's servers in order, or only the pinned trial server, and stops at the first
     * one whose account check passes. Each failure replaces error, so the last failure is the one
     * thrown.
     */
    void loginAt(String user,String pass,boolean remember,Progress progress,String pinnedTrialServer)throws Exception{
        remoteSession=false;trialServer=pinnedTrialServer;JSONArray candidates=pinnedTrialServer.isEmpty()?servers:new JSONArray().put(new JSONObject().put("url",pinnedTrialServer));String error="Nenhum servidor disponível.";String previousSession=session;String cachedSession=prefs.getString("session_key","");
        // account is cleared only when the user changes, so the same user keeps the previous
        // status while the retry is running.
        if(!username.equals(user.trim()))account=new JSONObject();username=user.trim();password=pass;m3u="";
        for(int i=0;i<candidates.length();i++){
            if(Thread.currentThread().isInterrupted())throw new InterruptedException("Operação cancelada");JSONObject candidate=candidates.getJSONObject(i);server=Rules.normalizeServer(candidate.getString("url"));progress.step("Verificando servidor "+(i+1)+" de "+candidates.length()+"...");
            try{
                String body=fetch(apiUrl("",null,null),null);JSONObject info;
                // A non-JSON reply may still tell why the account was refused.
                try{info=new JSONObject(body).optJSONObject("user_info");}catch(JSONException invalid){String low=Rules.fold(body);throw new IOException(low.contains("disabled")?"Conta desativada pelo servidor.":low.contains("banned")||low.contains("blocked")?"Conta bloqueada pelo servidor.":"Resposta de autenticação inválida.");}
                // When the account error needs support, the account fields are still captured and
                // snapshotted so support can see why. The loop then tries the next server.
                if(info==null)throw new IOException("Resposta sem informações da conta.");String accountError=Rules.accountError(info,System.currentTimeMillis()/1000);if(accountError!=null){if(NetworkErrors.needsSupport(accountError)){account=new JSONObject();for(String key:new String[]{"status","exp_date","active_cons","max_connections"})account.put(key,info.opt(key));saveSupportSnapshot();}error=accountError;continue;}
                // session is the SHA-256 of server and username, so the same user on another
                // server gets a separate cache.
                account=new JSONObject();for(String key:new String[]{"status","exp_date","active_cons","max_connections"})account.put(key,info.opt(key));saveSupportSnapshot();session=hash(server+"|"+username);
                // In-memory catalogs are dropped when the session differs from the one in memory
                // or the one saved. The stored cache of a different saved session is deleted too.
                if(!session.equals(previousSession)||!session.equals(cachedSession)){catalogs.clear();categories.clear();indexes.clear();loadedAt.clear();if(!cachedSession.isEmpty()&&!cachedSession.equals(session))db.clearCache(cachedSession);}
                // The signature adds the password, so a changed password on the same session also
                // clears that session's cache.
                String signature=hash(server+"|"+username+"|"+password);if(!signature.equals(prefs.getString("signature","")))db.clearCache(session);
                prefs.edit().putString("signature",signature).putString("session_key",session).apply();
                // registerDevice runs inside the try, so a failed registration is recorded as this
                // candidate's error and the next server is tried.
                saveCredentials(remember);registerDevice();return;
            }catch(IOException|JSONException ex){error=ex instanceof JSONException?"Resposta de autenticação inválida.":ex.getMessage();}
        }
        // session is always cleared. server is kept only when the error needs support, which
        // leaves the support snapshot pointing at it.
        if(!NetworkErrors.needsSupport(error))server="";session="";throw new IOException(error);
    }
    /**
     * remember=false deletes any saved credentials instead of keeping stale ones.
     */
    void saveCredentials(boolean remember)throws Exception{SharedPreferences.Editor editor=prefs.edit();if(remember)editor.putString("credentials",vault.encrypt(new JSONObject().put("username",username).put("password",password).put("m3u",m3u).put("trial_server",trialServer).put("remote_session",remoteSession).put("remote_revision",remoteRevision).toString()));else editor.remove("credentials");editor.apply();}
    /**
     * Device IDs, device_token, session_key and stored caches are kept, so the same session can
     * reuse its cache at the next login.
     */
    void logout(){prefs.edit().remove("credentials").remove("signature").remove("support_account").apply();account=new JSONObject();server="";username="";password="";session="";m3u="";trialServer="";remoteSession=false;remoteRevision=0;catalogs.clear();categories.clear();indexes.clear();loadedAt.clear();}
    /**
     * A token in the reply is stored encrypted and then sent by fetch on panel calls.
     * friendly_device_registered is set only when the panel echoes this device's friendly ID.
     */
    void registerDevice()throws Exception{JSONObject payload=new JSONObject().put("device_id",deviceId()).put("friendly_device_id",friendlyDeviceId()).put("username",username).put("server",server).put("model",Build.MANUFACTURER+" "+Build.MODEL).put("app_version","1.0.0").put("status",account.optString("status")).put("expiration",account.optString("exp_date"));JSONObject response=new JSONObject(fetch("https://"+PANEL+"/api/device.php",payload));if(!response.optBoolean("success"))throw new IOException(response.optString("error","Registro não aceito"));JSONObject data=response.getJSONObject("data");if(friendlyDeviceId().equals(data.optString("friendly_device_id")))prefs.edit().putString("friendly_device_registered",friendlyDeviceId()).apply();String token=data.optString("token"),pin=data.optString("pin_hash");if(!token.isEmpty())prefs.edit().putString("device_token",vault.encrypt(token)).apply();if(!pin.isEmpty())prefs.edit().putString("pin_hash",pin).apply();}
    /**
     * Requires server to be a base URL that HttpUrl can parse. An empty action gives the
     * account-info request that loginAt uses.
     */
    String apiUrl(String action,String paramName,String paramValue){HttpUrl.Builder builder=HttpUrl.parse(server+"/player_api.php").newBuilder().addQueryParameter("username",username).addQueryParameter("password",password);if(!action.isEmpty())builder.addQueryParameter("action",action);if(paramName!=null)builder.addQueryParameter(paramName,paramValue);return builder.build().toString();}
    /**
     * The cache key is the action plus one parameter, for example get_vod_info|vod_id=42. force
     * skips the cached copy but still writes the fresh one. The body goes through JSONTokener
     * before caching, so a body it rejects throws and is never stored.
     */
    String cachedApi(String action,String paramName,String paramValue,boolean force,long ttl)throws Exception{String cacheKey=action+(paramName==null?"":"|"+paramName+"="+paramValue);String cached=force?null:db.cached(session,cacheKey,ttl);if(cached!=null)return cached;String data=fetch(apiUrl(action,paramName,paramValue),null);new JSONTokener(data).nextValue();db.cache(session,cacheKey,data);return data;}
    /**
     * With auto_refresh off, ttl is -1. Unlike refreshKind there is no one-hour floor, so
     * refresh_hours 0 passes 0.
     */
    void sync(boolean force,Progress progress)throws Exception{if(!m3u.isEmpty()){loadM3u(m3u,force);return;}long ttl=prefs.getBoolean("auto_refresh",true)?config.optLong("refresh_hours",12)*3600000L:-1;for(String kind:new String[]{"live","movie","series"}){if(Thread.currentThread().isInterrupted())throw new InterruptedException("Operação cancelada");progress.step("Carregando "+(kind.equals("live")?"canais":kind.equals("movie")?"filmes":"séries")+"...");loadKind(kind,force,ttl);}}
    /**
     * In playlist mode, details come from the item itself. Otherwise they are cached for
     * 86,400,000 ms, one day.
     */
    JSONObject detail(Item item)throws Exception{if(!m3u.isEmpty()){JSONObject detail=new JSONObject().put("info",item.json);if(item.kind.equals("series"))detail.put("episodes",item.json.optJSONObject("episodes"));return detail;}return new JSONObject(cachedApi(item.kind.equals("series")?"get_series_info":"get_vod_info",item.kind.equals("series")?"series_id":"vod_id",item.id,false,86400000L));}
    /**
     * Compact listings are cached for 300,000 ms, five minutes. When they are missing or empty,
     * the channel's XMLTV feed is used instead.
     */
    JSONArray epg(Item item,boolean table)throws Exception{if(!m3u.isEmpty())return new JSONArray();JSONArray compact=new JSONObject(cachedApi(table?"get_simple_data_table":"get_short_epg","stream_id",item.id,false,300000L)).optJSONArray("epg_listings");if(compact!=null&&compact.length()>0)return compact;return xmltvEpg(item);}
    JSONArray xmltvEpg(Item item)throws Exception{
        // Items without epg_channel_id cannot be matched in XMLTV, so they get no entries.
        String channel=item.json.optString("epg_channel_id","").trim();if(channel.isEmpty())return new JSONArray();synchronized(xmltvLock){
            // The lock makes concurrent callers wait, so after one download the others read the
            // cached document. The document is cached only after it parses, and the session is
            // captured first so the write goes to the session that fetched it.
            String expectedSession=session;HttpUrl base=HttpUrl.parse(server+"/xmltv.php");if(base==null)return new JSONArray();String endpoint=base.newBuilder().addQueryParameter("username",username).addQueryParameter("password",password).build().toString();String key="xmltv|"+hash(endpoint);String xml=db.cached(expectedSession,key,300000L);boolean freshXml=xml==null;if(freshXml)xml=fetch(endpoint,null);JSONArray entries=parseXmltv(xml,channel);if(freshXml)db.cache(expectedSession,key,xml);return entries;
        }
    }
    static JSONArray parseXmltv(String xml,String wanted)throws Exception{
        // Rejects documents over 30,000,000 characters. External entities and DTD loading are
        // turned off, and any entity that is still resolved reads as empty.
        JSONArray entries=new JSONArray();if(xml==null||xml.isEmpty()||wanted==null||wanted.isEmpty())return entries;if(xml.length()>30_000_000)throw new IOException("EPG excedeu o tamanho permitido.");SAXParserFactory factory=SAXParserFactory.newInstance();factory.setValidating(false);try{factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing",true);}catch(ParserConfigurationException|SAXException ignored){}XMLReader reader=factory.newSAXParser().getXMLReader();reader.setFeature("http://xml.org/sax/features/external-general-entities",false);reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);try{reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);}catch(SAXNotRecognizedException|SAXNotSupportedException ignored){}reader.setEntityResolver((publicId,systemId)->new InputSource(new StringReader("")));reader.setContentHandler(new DefaultHandler(){boolean matched;String start,stop,field;StringBuilder text=new StringBuilder();String title="",description="";
            // Each programme element resets matched, and title and desc text is collected only
            // inside a matching programme. An interrupt aborts the parse with a SAXException.
            @Override public void startElement(String uri,String localName,String qName,Attributes attributes)throws SAXException{if(Thread.currentThread().isInterrupted())throw new SAXException("EPG cancelado");if("programme".equals(qName)){matched=wanted.equals(attributes.getValue("channel"));if(matched){start=attributes.getValue("start");stop=attributes.getValue("stop");title="";description="";}}else if(matched&&("title".equals(qName)||"desc".equals(qName))){field=qName;text.setLength(0);}}
            @Override public void characters(char[]chars,int offset,int length){if(field!=null)text.append(chars,offset,length);}
            // An entry is kept only when both times parse and stop is after start. Title and
            // description are Base64-encoded, and a blank description is left out.
            @Override public void endElement(String uri,String localName,String qName){if(matched&&"title".equals(qName)){title=text.toString();field=null;}else if(matched&&"desc".equals(qName)){description=text.toString();field=null;}else if("programme".equals(qName)&&matched){long startSeconds=xmltvTime(start),stopSeconds=xmltvTime(stop);if(startSeconds>0&&stopSeconds>startSeconds)try{JSONObject entry=new JSONObject().put("start_timestamp",startSeconds).put("stop_timestamp",stopSeconds).put("title",encodeEpgText(title.trim()));if(!description.trim().isEmpty())entry.put("description",encodeEpgText(description.trim()));entries.put(entry);}catch(JSONException ignored){}matched=false;field=null;}}
        });reader.parse(new InputSource(new StringReader(xml)));return entries;
    }
    /**
     * UTF-8 bytes in standard Base64, so any characters survive the JSON round trip.
     */
    static String encodeEpgText(String value){return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));}
    /**
     * Returns epoch seconds, or 0 for null or unrecognised input.
     */
    static long xmltvTime(String value){
        // Three shapes are accepted: 14 digits plus a space and an offset, bare 14 digits, or ISO
        // with Z or an offset. Z becomes +0000 and +02:00 becomes +0200, so a single Z pattern
        // fits both.
        if(value==null)return 0;value=value.trim();String pattern;if(value.matches("[0-9]{14} [+-][0-9]{4}"))pattern="yyyyMMddHHmmss Z";else if(value.matches("[0-9]{14}"))pattern="yyyyMMddHHmmss";else if(value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(Z|[+-][0-9]{2}:?[0-9]{2})")){value=value.endsWith("Z")?value.substring(0,value.length()-1)+"+0000":value.replaceAll("([+-][0-9]{2}):([0-9]{2})$","$1$2");pattern="yyyy-MM-dd'T'HH:mm:ssZ";}else return 0;
        // Strict parsing must consume the whole string. Stamps without an offset are read as UTC,
        // and times before the epoch clamp to 0, which callers treat as invalid.
        SimpleDateFormat parser=new SimpleDateFormat(pattern,Locale.US);parser.setLenient(false);parser.setTimeZone(TimeZone.getTimeZone("UTC"));ParsePosition position=new ParsePosition(0);Date parsed=parser.parse(value,position);return parsed!=null&&position.getIndex()==value.length()?Math.max(0,parsed.getTime()/1000):0;
    }
    /**
     * direct_url takes priority. Episodes use the series path, and live items use the live_format
     * preference, default ts. For example, a movie gives server/movie/user/pass/42.mp4, with the
     * extension cut down to letters and digits.
     */
    String playUrl(Item item){if(item.json.has("direct_url"))return item.json.optString("direct_url");String kind=item.kind.equals("episode")?"series":item.kind,extension=item.kind.equals("live")?prefs.getString("live_format","ts"):item.extension;return server+"/"+kind+"/"+segment(username)+"/"+segment(password)+"/"+segment(item.id)+"."+extension.replaceAll("[^A-Za-z0-9]","");}
    /**
     * The start is formatted in the device's default time zone as yyyy-MM-dd:HH-mm, with the
     * duration in minutes before it.
     */
    String catchupUrl(Item item,long startSeconds,int minutes){String startedAt=new SimpleDateFormat("yyyy-MM-dd:HH-mm",Locale.US).format(new Date(startSeconds*1000));return server+"/timeshift/"+segment(username)+"/"+segment(password)+"/"+minutes+"/"+startedAt+"/"+item.id+".ts";}
    /**
     * URLEncoder writes a space as a plus, which is form encoding, so plus is turned into %20 for
     * path use. A literal plus was already encoded as %2B, so "a b" becomes a%20b.
     */
    static String segment(String value){try{return URLEncoder.encode(value,"UTF-8").replace("+","%20");}catch(Exception ex){throw new IllegalStateException(ex);}}
    /**
     * A linear scan giving the names of every category the item is in, space separated, so an
     * adult one among several still counts. Episodes look up series categories; no known id gives "".
     */
    String categoryName(Item item){String kind=item.kind.equals("episode")?"series":item.kind;StringBuilder names=new StringBuilder();for(Category category:categories.getOrDefault(kind,Collections.emptyList()))if(item.categoryIds.contains(category.id))names.append(category.name).append(' ');return names.toString().trim();}
    /**
     * Adult if Rules.adult matches the name plus the category name, or if the user listed the
     * category in adult_categories.
     */
    boolean adult(Item item){return Rules.adult(item.name+" "+categoryName(item))||!Collections.disjoint(prefs.getStringSet("adult_categories",Collections.emptySet()),item.categoryIds);}
    /**
     * Episodes share the series hidden list, keyed as hidden_ plus the kind.
     */
    boolean hidden(Item item){return !Collections.disjoint(prefs.getStringSet("hidden_"+(item.kind.equals("episode")?"series":item.kind),Collections.emptySet()),item.categoryIds);}
    /**
     * Returns the input unchanged unless it is strict Base64 that re-encodes to the same text, is
     * valid UTF-8 and has no control characters besides newline, carriage return and tab. A plain
     * word such as hello is returned unchanged because five characters are not valid Base64.
     */
    static String decode(String value){if(value==null||value.isEmpty())return value;try{String clean=value.replaceAll("[\\r\\n\\t ]","");byte[] data=Base64.getDecoder().decode(clean);String unpadded=clean.replaceAll("=+$","");if(!Base64.getEncoder().withoutPadding().encodeToString(data).equals(unpadded))return value;String decoded=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();for(int i=0;i<decoded.length();i++)if(Character.isISOControl(decoded.charAt(i))&&"\n\r\t".indexOf(decoded.charAt(i))<0)return value;return decoded;}catch(Exception ignored){return value;}}
    /**
     * Lowercase hex SHA-256, always 64 characters. It is used for session keys, password
     * signatures and cache keys.
     */
    static String hash(String value){try{MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] hash=digest.digest(value.getBytes("UTF-8"));StringBuilder builder=new StringBuilder();for(byte item:hash)builder.append(String.format("%02x",item));return builder.toString();}catch(Exception ex){throw new IllegalStateException(ex);}}
    /**
     * Playlist mode: the session is the hash of the address, and server keeps only scheme and
     * host, without port or path. The playlist is cached for 43,200,000 ms and must start with
     * #EXTM3U before it is cached. Every catalog is replaced with the parser's kinds, and loadedAt
     * stays empty.
     */
    void loadM3u(String address,boolean force)throws Exception{HttpUrl url=HttpUrl.parse(address);if(url==null)throw new IOException("URL M3U inválida.");remoteSession=false;trialServer="";session=hash(address);m3u=address;server=url.scheme()+"://"+url.host();username="M3U";password="";account=new JSONObject().put("status","M3U");String playlist=force?null:db.cached(session,"m3u",43200000L);if(playlist==null){playlist=fetch(address,null);if(!playlist.trim().startsWith("#EXTM3U"))throw new IOException("O endereço não retornou uma lista M3U válida.");db.cache(session,"m3u",playlist);}M3uParser.Result result=M3uParser.parse(playlist);catalogs.clear();categories.clear();indexes.clear();loadedAt.clear();for(String kind:result.items.keySet()){List<Item> items=new ArrayList<>();for(JSONObject value:result.items.get(kind))items.add(new Item(kind,value));catalogs.put(kind,items);List<Category> catalogCategories=new ArrayList<>();for(Map.Entry<String,String> entry:result.categories.get(kind).entrySet())catalogCategories.add(new Category(entry.getKey(),entry.getValue()));categories.put(kind,catalogCategories);}}
}
