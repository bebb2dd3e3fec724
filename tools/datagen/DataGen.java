import java.io.File;

/**
 * Writes the game's placeholder data files (the assets that aapt packages) into the folder
 * given as the first argument. The build runs it; nothing it writes is committed.
 */
public class DataGen {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        Art.write(dir);
        World.write(dir);
    }
}
