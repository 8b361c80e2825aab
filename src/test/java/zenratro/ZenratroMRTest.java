/*
 * Runs the whole tool end to end through ToolRunner, as main would, in a fresh temporary folder
 * for each test. writeInput lays out the stacks and the position and id CSVs before each test.
 * transformation adds the parameter and per-stack transformation CSVs for the tests that need
 * them. tiles, voxel and csv read back the tile names, single voxels from the png tiles, and the
 * CSVs that each run writes. The expected values follow from the voxel formula and the stack
 * positions.
 */
package zenratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the tool as main does, on two 6x4x2 stacks, a.tif at 0,0,0 and b.tif at 5,0,0, cut into
 * 4,4,2 tiles. Voxel (x,y,z) of a stack holds base + 100*z + 6*y + x, base 1000 for a, 2000 for b.
 */
class ZenratroMRTest {
    @TempDir
    Path dir;

    @BeforeEach
    void writeInput() throws IOException {
        Files.createDirectories(dir.resolve("images"));
        Files.createDirectories(dir.resolve("csv"));
        writeStack("a", 1000);
        writeStack("b", 2000);
        // A file that is not a stack sits among the images. Every run must still succeed with it
        // there.
        Files.writeString(dir.resolve("images/notes.txt"), "not a stack");
        Files.writeString(dir.resolve("csv/StackPositions_pixels.csv"), "0,0,0\n5,0,0\n");
        // The ids pair each stack name with a number, one line per stack.
        Files.writeString(dir.resolve("csv/StackIds.csv"), "a,1\nb,2\n");
    }

    private void writeStack(String name, int base) {
        ImageStack stack = new ImageStack(6, 4);
        for (int z = 0; z < 2; z++) {
            short[] pixels = new short[24];
            for (int i = 0; i < 24; i++)
                pixels[i] = (short) (base + 100 * z + i);
            stack.addSlice("", pixels);
        }
        new FileSaver(new ImagePlus(name, stack)).saveAsTiffStack(dir.resolve("images/" + name + ".tif").toString());
    }

    private void transformation(String type, String... rows) throws IOException {
        Files.writeString(dir.resolve("csv/Parameters.csv"), "transformationType," + type + "\n");
        // The first line names the type and the number of columns. Then comes one row per stack,
        // in the order of the position lines, for example "Translation,3", "0,0,0", "2.6,0,1".
        Files.writeString(dir.resolve("csv/StackTransformation.csv"),
                type + "," + rows[0].split(",").length + "\n" + String.join("\n", rows) + "\n");
    }

    private String[] args(String... extra) {
        // The arguments are a job name, the input image folder, the CSV folder, the output folder
        // and the tile size. Extra arguments are appended, such as the fill value "7".
        String[] args = { "job", dir.resolve("images").toString(), dir.resolve("csv").toString(),
                dir.resolve("out").toString(), "4,4,2" };
        String[] all = Arrays.copyOf(args, args.length + extra.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        return all;
    }

    private int run(String... extra) throws Exception {
        return ToolRunner.run(new ZenratroMR(), args(extra));
    }

    private Set<String> tiles() {
        Set<String> names = new TreeSet<>();
        // listFiles returns null when Zoom1 does not exist, and that case yields an empty set.
        File[] files = dir.resolve("out/Zoom1").toFile().listFiles((d, name) -> name.endsWith(".png"));
        for (File file : files != null ? files : new File[0])
            names.add(file.getName());
        return names;
    }

    /** a tile voxel; z slices lie one below another in the png */
    private int voxel(String tile, int x, int y, int z) throws IOException {
        Raster raster = ImageIO.read(dir.resolve("out/Zoom1/" + tile + ".png").toFile()).getRaster();
        assertEquals(4, raster.getWidth());
        assertEquals(8, raster.getHeight());
        // Each png is 4 wide and 8 high, with the two z slices stacked, so voxel (x,y,z) is the
        // sample at column x, row 4z + y.
        return raster.getSample(x, z * 4 + y, 0);
    }

    private String csv(String name) throws IOException {
        // Each CSV sits in a folder of the same name, for example out/minULC/minULC.csv.
        return Files.readString(dir.resolve("out/" + name + "/" + name + ".csv"));
    }

    @Test
    void identityCutsStacksIntoTiles() throws Exception {
        assertEquals(0, run());
        assertEquals(Set.of("0_0_0.png", "4_0_0.png", "8_0_0.png"), tiles());
        assertEquals("6,2,1,3", csv("avgCoords"));
        assertEquals("0,0,0", csv("minULC"));
        // Stack a sits at the origin, so tile 0_0_0 voxel (2,3,1) is a's own voxel: 1000 + 100 +
        // 18 + 2 = 1120.
        assertEquals(1000 + 100 + 6 * 3 + 2, voxel("0_0_0", 2, 3, 1));
        // Tile 8_0_0 column 2 is global x 10, which is b's x 5.
        assertEquals(2005, voxel("8_0_0", 2, 0, 0));
        // Global x 11 lies beyond both stacks. Without a fill value argument, such voxels are
        // expected to hold 111.
        assertEquals(111, voxel("8_0_0", 3, 0, 0));
    }

    @Test
    void emptyVoxelValueFillsUncoveredVoxels() throws Exception {
        assertEquals(0, run("7"));
        // Global (11,2,1) is covered by no stack, so it takes the fill value 7 given as the extra
        // argument.
        assertEquals(7, voxel("8_0_0", 3, 2, 1));
    }

    @Test
    void translationShiftsByRoundedValues() throws Exception {
        // Stack b moves by 2.6 in x and 1 in z, from 5,0,0 to 8,0,1 after rounding. It now spans x
        // 8 to 13 and z 1 to 2.
        transformation("Translation", "0,0,0", "2.6,0,1");
        assertEquals(0, run());
        // b now lies at 8,0,1
        assertEquals(Set.of("0_0_0.png", "4_0_0.png", "8_0_0.png", "8_0_2.png", "12_0_0.png", "12_0_2.png"), tiles());
        // Global (8,0,1) is b's first voxel.
        assertEquals(2000, voxel("8_0_0", 0, 0, 1));
        // Global (8,0,0) is now below b and past a's last column, x 5.
        assertEquals(111, voxel("8_0_0", 0, 0, 0));
    }

    @Test
    void translationLeftOfTheLowestPositionKeepsTheWholeStack() throws Exception {
        transformation("Translation", "-6,0,0", "0,0,0");
        assertEquals(0, run());
        // a now lies at -6..-1, across tiles -8 and -4
        assertEquals(Set.of("-8_0_0.png", "-4_0_0.png", "4_0_0.png", "8_0_0.png"), tiles());
        // Tile -8_0_0 column 2 is global x -6, which is a's x 0.
        assertEquals(1000, voxel("-8_0_0", 2, 0, 0));
    }

    @ParameterizedTest
    @ValueSource(strings = { "Affine", "Rigid", "Rotation" })
    void linearTransformTurnsStack(String type) throws Exception {
        // b, then A row by row, in MATLAB's (y, x, z) order: b turns by 90 degrees to 4x6 at 0,0,0
        transformation(type, "0,0,0,1,0,0,0,1,0,0,0,1", "10,0,0,0,-1,0,1,0,0,0,0,1");
        assertEquals(0, run());
        assertEquals(Set.of("0_0_0.png", "0_4_0.png", "4_0_0.png"), tiles());
        // turned voxel (X,Y) holds b's voxel (5-Y, X)
        assertEquals(2000 + 6 * 3 + 1, voxel("0_4_0", 3, 0, 0));
        // Turned (0,6) would read b's x 5 - 6 = -1, outside b, and y 6 lies below a, so the voxel
        // holds the default fill.
        assertEquals(111, voxel("0_4_0", 0, 2, 0));
    }

    @Test
    void unknownTransformationFailsTheJob() throws Exception {
        // No such transformation type exists, so the run must return 1 and write no avgCoords
        // output.
        transformation("Shear", "0,0,0");
        assertEquals(1, run());
        assertFalse(Files.exists(dir.resolve("out/avgCoords")));
        // main hands the exit code on to the shell
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ZenratroMR.class.getName()));
        command.addAll(List.of(args()));
        // main runs in a fresh JVM with the test's classpath and the same arguments, and its
        // output is thrown away. Only the process exit code is checked.
        Process main = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(1, main.waitFor());
    }
}
