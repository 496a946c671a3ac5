/*
 * Opens the intros zip named by the first argument and prints what the library reads of each clip.
 * For every movie it looks up the frame index for 1000, decodes that frame, preloads the whole
 * frame set and counts the audio bytes. The outer try closes the assets after the loop, and any
 * IOException prints its message and exits with status 1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import cytato.media.IntroAssets;

// Opens the intros zip given and prints what the library reads of each clip.
// Run: java -cp target/cytato-launcher.jar examples/IntroAssetsExample.java INTROS.zip
public class IntroAssetsExample {
    public static void main(String[] args) {
        try (IntroAssets assets = new IntroAssets(Path.of(args[0]))) {
            for (IntroAssets.Movie movie : assets.movies) {
                int index = movie.frameAt(1000);
                var image = assets.frame(movie, index);
                IntroAssets.FrameSet set = assets.preload(movie);
                String audio;
                // A try-with-resources with a null resource skips close, so a movie without audio
                // is handled by the null check alone.
                try (InputStream in = assets.audio(movie)) {
                    audio = in == null ? "no audio" : "audio " + in.readAllBytes().length + " bytes";
                }
                System.out.printf("%s: %d frames at %d fps; frameAt(1000) = %d, %dx%d; preload %dx%d, %d frames; %s%n",
                        movie.prefix(), movie.frames(), movie.fps(), index, image.getWidth(), image.getHeight(),
                        set.width(), set.height(), set.frames().length, audio);
            }
        } catch (IOException error) {
            System.err.println(error.getMessage());
            System.exit(1);
        }
    }
}
