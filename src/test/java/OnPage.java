import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test on a page of its own, closed after it. */
abstract class OnPage {
    /**
     * JUnit gives each test a new empty folder.
     */
    @TempDir Path folder;
    Page page;

    @BeforeEach
    void open() throws Exception {
        page = new Page(folder);
    }

    @AfterEach
    void close() {
        page.close();
    }
}
