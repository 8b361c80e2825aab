package zenratro;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.io.Opener;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZenratroHelper {

    /**
     * Reads one "x,y,z" line per stack, in pixels, and lowers minULC in place to the per-axis
     * minimum, truncated to whole pixels as the mapper truncates positions.
     */
    public static double[][] readStackPositions(BufferedReader reader, int[] minULC) throws IOException {
        List<double[]> positions = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            double[] position = Arrays.stream(line.split(",")).mapToDouble(Double::parseDouble).toArray();
            for (int i = 0; i < 3; i++)
                minULC[i] = Math.min(minULC[i], (int) position[i]);
            positions.add(position);
        }
        return positions.toArray(new double[0][]);
    }

    /**
     * minimum ULC coordinate of all the stacks
     */
    public static int[] getOrigin(BufferedReader reader) throws IOException {
        int[] minULC = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
        readStackPositions(reader, minULC);
        return minULC;
    }

    /**
     * Each line is "key,value", such as "transformationType,Affine".
     */
    public static void getParameters(BufferedReader reader, Map<String, String> parameters) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String[] row = line.split(",");
            parameters.put(row[0].trim(), row[1].trim());
        }
    }

    /**
     * TIFF file bytes to an image
     */
    public static ImagePlus BytesToImage(byte[] bytes) throws IOException {
        ImagePlus image = new Opener().deserialize(bytes);
        if (image == null)
            throw new IOException("bytes are not a TIFF image");
        return image;
    }

    /**
     * image to TIFF file bytes
     */
    public static byte[] ImageToBytes(ImagePlus image) {
        return new FileSaver(image).serialize();
    }

    /**
     * builds a 16-bit stack from voxels indexed [x][y][z]; voxels left at 0 take emptyVoxelValue
     */
    public static ImagePlus createTile(short[][][] pixelValues, short emptyVoxelValue) {
        int width = pixelValues.length;
        int height = pixelValues[0].length;
        int depth = pixelValues[0][0].length;
        ImageStack stack = new ImageStack(width, height);
        for (int z = 0; z < depth; z++) {
            short[] slice = new short[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    short value = pixelValues[x][y][z];
                    slice[y * width + x] = value == 0 ? emptyVoxelValue : value;
                }
            stack.addSlice("", slice);
        }
        return new ImagePlus("", stack);
    }
}
