/*
 * Runs a read-only health check over a game data directory and prints the results as one JSON
 * object. `scan` creates a fresh instance, and `inspect` runs each check in a fixed order,
 * appending one `Check` per result to the shared `checks` list. `scanWorlds` and `validateSave`
 * add structural checks on world saves. `main` turns any failed check into exit code 1.
 */
package cytato.launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Проверяет установку и данные игры без изменения существующих миров.
 */
public final class PostHealth {
    /**
     * One result row: a stable id, a Russian display name, a status of "pass", "warn" or "fail",
     * and a human-readable detail.
     */
    private record Check(String id,String name,String status,String detail) {}
    /**
     * Results are kept in insertion order, and `scan` serialises them in that same order.
     */
    private final List<Check> checks=new ArrayList<>();
    /**
     * Exit codes: 2 for wrong usage, 1 if any check has status "fail", otherwise normal
     * termination; a "warn" never changes the exit code.
     */
    public static void main(String[] args) {
        if(args.length!=1){System.err.println("Usage: PostHealth <game-data-directory>");System.exit(2);}
        String json=scan(Path.of(args[0]));
        System.out.println(json);
        if(json.contains("\"status\":\"fail\"")) System.exit(1);
    }
    private void add(String id,String name,String status,String detail){checks.add(new Check(id,name,status,detail));}
    /**
     * Boolean checks can only pass or fail; checks that may warn call the string overload
     * directly.
     */
    private void add(String id,String name,boolean ok,String detail){add(id,name,ok?"pass":"fail",detail);}
    /**
     * Streams the file in 64 KiB chunks, so large files are not held in memory. Returns lowercase
     * hex, which is the form the 64-character `[a-f0-9]` pattern in `inspect` expects.
     */
    private static String hash(Path p) throws Exception {
        MessageDigest d=MessageDigest.getInstance("SHA-256");
        try(InputStream in=Files.newInputStream(p)){ byte[] b=new byte[65536]; int n; while((n=in.read(b))!=-1) d.update(b,0,n); }
        return HexFormat.of().formatHex(d.digest());
    }
    private void inspect(Path data) throws Exception {
        Path assets=Layout.assets(data);
        Path jar=data.resolve("versions/0.0.6/game.jar");
        // `feature()` is the major release number, so Java 21 or any later runtime passes.
        add("java","Java 21 или новее",Runtime.version().feature()>=21,"Лаунчер использует Java "+Runtime.version());
        String os=System.getProperty("os.name"), arch=System.getProperty("os.arch");
        add("platform","Платформа и архитектура",arch.equals("amd64")||arch.equals("x86_64"),os+" / "+arch+". В поставке нативные библиотеки x86_64.");
        try{
            Properties expected=new Properties();
            try(Reader r=Files.newBufferedReader(assets.resolve("launcher/bundled.properties"))){expected.load(r);}
            String digest=expected.getProperty("0.0.6.sha256","");
            // A missing property defaults to "", which fails the regex; the `&&` chain then skips
            // hashing entirely.
            boolean game=Files.isRegularFile(jar)&&digest.matches("[a-f0-9]{64}")&&hash(jar).equals(digest);
            add("game","Целостность игрового JAR",game,game?"SHA-256 совпадает с локальной поставкой.":"Игра отсутствует или контрольная сумма не совпадает. Проверьте файлы установки.");
        }catch(Exception e){add("game","Целостность игрового JAR",false,"Не удалось прочитать игру или контрольную сумму: "+e.getClass().getSimpleName());}
        Properties nativesSum=new Properties();
        // If the checksum resource is absent, the properties stay empty, every digest is blank,
        // and all three library checks fail.
        try(InputStream in=PostHealth.class.getResourceAsStream("native-checksums.properties")){if(in!=null)nativesSum.load(in);}
        boolean windows=os.toLowerCase(Locale.ROOT).contains("win"); String[] libs=windows?new String[]{"lwjgl.dll","glfw.dll","lwjgl_opengl.dll"}:new String[]{"liblwjgl.so","libglfw.so","liblwjgl_opengl.so"};
        for(String lib:libs){String d=nativesSum.getProperty(lib,""); Path p=assets.resolve("natives").resolve(lib); boolean ok=Files.isRegularFile(p)&&Files.size(p)>0&&!d.isBlank()&&hash(p).equals(d); add("native-"+lib,"Библиотека "+lib,ok,ok?"Файл найден, SHA-256 проверен.":"Библиотека отсутствует или отличается от поставки.");}
        // An absent display is reported as "warn" rather than "fail", so it alone does not make
        // `main` exit with 1.
        boolean display=windows||System.getenv("DISPLAY")!=null||System.getenv("WAYLAND_DISPLAY")!=null; add("display","Графический сеанс",display?"pass":"warn",display?"Обнаружен оконный сеанс. Поддержку OpenGL проверяет запуск игры.":"DISPLAY/Wayland не обнаружены. Для окна игры нужен графический сеанс; OpenGL здесь не проверен.");
        // The probe file is deleted in `finally`, even when the write throws. Only `IOException`
        // is turned into a failed check; other exceptions propagate to `scan`.
        try{Path probe=Files.createTempFile(data,"post-write-check-",".tmp"); try{Files.writeString(probe,"POST");}finally{Files.deleteIfExists(probe);} add("storage","Запись в папку игры",true,"Пробная запись и удаление выполнены. Миры не изменялись.");}catch(IOException e){add("storage","Запись в папку игры",false,"Нет доступа для записи: "+e.getClass().getSimpleName());}
        boolean audio=windows||findExecutable("ffplay"); add("audio","MP3-проигрыватель",audio?"pass":"warn",windows?"Используется медиадвижок Windows; аудиоустройство проверяется воспроизведением.":audio?"ffplay найден. Аудиоустройство проверяется воспроизведением.":"ffplay не найден в PATH. Установите ffmpeg для MP3.");
        Path playlist=data.resolve("music/playlist.tsv");
        // Compares non-blank lines with parsed tracks. For example, 12 lines and 10 tracks give
        // "warn" with 2 bad entries. A missing file counts as 0 lines.
        try{List<?> tracks=PostLocalApi.tracks(playlist); long lines=Files.isRegularFile(playlist)?Files.readAllLines(playlist).stream().filter(s->!s.isBlank()).count():0; add("playlist","Локальный плейлист",lines==tracks.size()?"pass":"warn",tracks.size()+" действительных треков; "+Math.max(0,lines-tracks.size())+" повреждённых, повторных или отсутствующих записей. Файлы не изменялись.");}catch(Exception e){add("playlist","Локальный плейлист",false,"Невозможно прочитать плейлист: "+e.getClass().getSimpleName());}
        Path skin=data.resolve("skins/current.png");
        // A missing skin is a pass because the default skin is used; only an existing file is
        // validated.
        if(!Files.exists(skin)) add("skin","Локальный скин","pass","Свой скин не установлен; используется стандартный.");
        // PNG signature, then IHDR width 64 and height 32 or 64
        else{ boolean ok=false; try{ok=Files.readAllBytes(skin) instanceof byte[] b&&b.length>=24&&ByteBuffer.wrap(b).getInt(0)==0x89504e47&&ByteBuffer.wrap(b).getInt(4)==0x0d0a1a0a&&ByteBuffer.wrap(b).getInt(16)==64&&(ByteBuffer.wrap(b).getInt(20)==32||ByteBuffer.wrap(b).getInt(20)==64)&&PostLocalApi.decodePng(b)!=null;}catch(Exception ignored){} add("skin","Локальный скин",ok,ok?"PNG 64×64 или 64×32, без ограничения веса исходного файла.":"Повреждённый PNG или неподдерживаемый размер.");}
        // World results are appended between the skin and log checks, which fixes their position
        // in the output.
        scanWorlds(data.resolve("versions/0.0.6/data/saves"));
        Path log=data.resolve("launcher/logs/linux-launcher.log");
        // Falls back to the second log path only when the first is not a regular file.
        if(!Files.isRegularFile(log)) log=data.resolve("versions/.launcher/launcher-log.txt");
        // Only the last 65536 bytes are scanned, so the first line read may start mid-line. Each
        // matching line counts once, even if it contains several markers.
        if(Files.isRegularFile(log)){int bad=0; try(RandomAccessFile raf=new RandomAccessFile(log.toFile(),"r")){raf.seek(Math.max(0,raf.length()-65536)); for(String s;(s=raf.readLine())!=null;) if(s.contains("Exception")||s.contains("UnsatisfiedLinkError")||s.contains("GLFW error")) bad++;} add("logs","Последние сообщения журнала",bad==0?"pass":"warn",bad+" строк с признаками исключения в последних 64 КБ. Это история журнала, а не подтверждение текущего сбоя.");}
        else add("logs","Журнал запуска","warn","Файл журнала ещё не создан или расположен в другом каталоге. Текущий журнал доступен на вкладке лаунчера.");
    }
    /**
     * Checks for the exact file name in each PATH directory, skipping blank entries. It returns
     * false when PATH is unset.
     */
    private static boolean findExecutable(String name){
        String path=System.getenv("PATH"); if(path==null)return false;
        for(String dir:path.split(Pattern.quote(File.pathSeparator))) if(!dir.isBlank()&&Files.isExecutable(Path.of(dir,name)))return true;
        return false;
    }
    /**
     * Symlinked world directories and symlinked save files are skipped via NOFOLLOW_LINKS.
     */
    private void scanWorlds(Path saves) throws Exception {
        int worlds=0, bad=0, backups=0; List<String> firstBad=new ArrayList<>();
        // `limit(201)` lets a 201st world be seen; `worlds` then becomes 201, the limit warning is
        // added, and the loop stops. Each failing file counts once in `bad`, and at most five
        // messages are kept.
        if(Files.isDirectory(saves)){try(var s=Files.list(saves)){for(Path world:s.filter(dir->Files.isDirectory(dir,LinkOption.NOFOLLOW_LINKS)).limit(201).toList()){if(worlds++>=200){add("world-limit","Объём проверки миров","warn","Проверены первые 200 миров.");break;} if(Files.isDirectory(world.resolve("backup-before-post-1.01")))backups++; for(String f:List.of("mobs.dat","items.dat","player.dat","furnaces.dat")){Path p=world.resolve(f); if(!Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS))continue; try{if(f.equals("player.dat")||f.equals("furnaces.dat"))OresSaveHealth.validate(p,f.equals("player.dat")); else validateSave(p,f.equals("mobs.dat"));}catch(Exception e){bad++; if(firstBad.size()<5)firstBad.add(world.getFileName()+"/"+f+": "+e.getMessage());}}}}}
        // `Math.min` caps the reported count at 200 when the limit was hit.
        add("worlds","Сохранения игрока, крафта, мобов, предметов и печей",bad==0,"Проверено миров: "+Math.min(worlds,200)+". Ошибок структуры: "+bad+(firstBad.isEmpty()?".":". "+String.join("; ",firstBad)));
        // With no worlds there is nothing to back up, so the check passes.
        add("backups","Резервные копии",worlds==0||backups>0?"pass":"warn",backups+" миров с резервной копией обновления. Проверка не создаёт и не восстанавливает сохранения.");
    }
    /**
     * Both formats are validated by their header and an exact expected file size, with no
     * per-record parsing. Files over 1 MiB are rejected before anything is read.
     */
    static void validateSave(Path p,boolean mobs) throws IOException {
        long size=Files.size(p); if(size>1_048_576)throw new IOException("файл превышает 1 МиБ");
        // Magic tags: "SCM1"/"SCM2" for mobs, "SCI1" for items
        try(DataInputStream in=new DataInputStream(Files.newInputStream(p))){int magic=in.readInt(); if(mobs){
            // The header is 4 magic + 8 next-ID + 4 count = 16 bytes, plus a 4-byte timer for the
            // second format = 20. For example, the second format with 3 mobs must be 20 + 125·3 =
            // 395 bytes.
            if(magic!=0x53434D31 && magic!=0x53434D32) throw new IOException("неизвестный формат"); if(in.readLong()<1)throw new IOException("неверный следующий ID"); if(magic==0x53434D32&&!Float.isFinite(in.readFloat()))throw new IOException("неверный таймер"); int c=in.readInt(); if(c<0||c>256)throw new IOException("неверное число мобов"); if(size!=(magic==0x53434D32?20+125L*c:16+68L*c))throw new IOException("обрезанные или лишние данные");}
        else{ if(magic!=0x53434931)throw new IOException("неизвестный формат"); int c=in.readInt(); if(c<0||c>8192||size!=8+53L*c)throw new IOException("неверное число предметов или размер файла");}}
    }
    /**
     * Never throws for inspection errors; checks recorded before a failure are kept, followed by a
     * failed "scan" entry.
     */
    public static String scan(Path data){
        PostHealth health=new PostHealth();
        try{health.inspect(data.toAbsolutePath());}catch(Exception e){health.add("scan","Завершение диагностики",false,"Проверка остановлена: "+e.getClass().getSimpleName());}
        StringBuilder b=new StringBuilder("{\"version\":\""+Launcher.VERSION+"\",\"generatedAt\":").append(PostLocalApi.quote(Instant.now().toString())).append(",\"checks\":[");
        boolean first=true;
        // Every string value goes through `PostLocalApi.quote`, and the comma is written before
        // every element except the first.
        for(Check c:health.checks){if(!first)b.append(','); first=false; b.append("{\"id\":").append(PostLocalApi.quote(c.id())).append(",\"name\":").append(PostLocalApi.quote(c.name())).append(",\"status\":").append(PostLocalApi.quote(c.status())).append(",\"detail\":").append(PostLocalApi.quote(c.detail())).append('}');}
        return b.append("]}").toString();
    }
}
