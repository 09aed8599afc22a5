/* Stand-in for Jenkins: a file on an agent; here always a local file on the local channel. */
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class FilePath {
    /** The controller's own channel: callables run in this JVM. */
    private static final VirtualChannel LOCAL = new VirtualChannel() { };

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public FilePath(VirtualChannel channel, String remote) {
        this(new File(remote));
    }

    public FilePath child(String relative) {
        return new FilePath(new File(file, relative));
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public VirtualChannel getChannel() {
        return LOCAL;
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public void mkdirs() throws IOException, InterruptedException {
        Files.createDirectories(file.toPath());
    }

    public boolean delete() throws IOException, InterruptedException {
        return Files.deleteIfExists(file.toPath());
    }

    public void deleteRecursive() throws IOException, InterruptedException {
        if (!file.exists()) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path p : paths) {
            Files.delete(p);
        }
    }

    public void copyTo(FilePath target) throws IOException, InterruptedException {
        Files.copy(file.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public String readToString() throws IOException, InterruptedException {
        return Files.readString(file.toPath());
    }
}
