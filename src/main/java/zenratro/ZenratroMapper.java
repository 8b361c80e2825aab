/*
 * Turns each input .tif stack into pieces of a fixed tile grid. setup loads the CSV side files
 * (stack positions, stack ids, parameters, transformation rows) and the tile size, and it must run
 * before map, which uses every field it fills. map applies a static RtTransform method chosen by
 * name, then crops the result once for each tile it overlaps. The tile grid's origin is the
 * smallest stack corner moved back one tile per axis. Each piece is emitted under its tile's
 * global upper-left corner, together with the piece's offset inside that tile, so all pieces of
 * one tile arrive together at the reducer.
 */
package zenratro;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ZenratroMapper extends Mapper<Object, BytesWritable, Text, ZenratroMR.ImageAndOffsetInTile> {
    private static final Logger logger = LogManager.getLogger(ZenratroMapper.class);
    /**
     * Set once in setup from the split's path, so every record in the split is treated as that one
     * file.
     */
    private Text fileNameKey;       // filename is the default key of the mapper
    private String transformationType = "Identity";

    private int tileWidth;
    private int tileHeight;
    private int tileDepth;
    /**
     * Fill value handed to the transformation, parsed from the emptyVoxelValue job setting.
     */
    private short emptyVoxelValue;

    private double[][] stackPositions = null;
    /**
     * Rows parsed from StackTransformation.csv; if that file is absent, this stays unset and is
     * passed to the transformation as null.
     */
    private double[][] T;
    /**
     * Starts as the smallest corner over all stacks; setup moves it back one tile per axis, and it
     * then serves as the grid origin.
     */
    private int[] minULC;       //minimum ULC coordinate
    /**
     * Maps a stack name to its 1-based id, as read from StackIds.csv.
     */
    private Map<String, Integer> stackIds = null;
    private Map<String, String> parameters = null;

    // the setup function runs before the map function.
    protected void setup(Context context) throws IOException {
        // Allocated here so that readCacheFile can fill them.
        stackIds = new HashMap<>();
        parameters = new HashMap<>();
        // read the csv files if exist
        readCacheFile(context);

        // mapper tile information
        String[] tileDimInfo = context.getConfiguration().get("tileDim").split(",");       //get tile dimensions
        // tileDim must hold three integers; with fewer, setup throws
        // ArrayIndexOutOfBoundsException.
        tileWidth = Integer.parseInt(tileDimInfo[0]);
        tileHeight = Integer.parseInt(tileDimInfo[1]);
        tileDepth = Integer.parseInt(tileDimInfo[2]);

        // transformation type
        transformationType = parameters.containsKey("transformationType") ?
                parameters.get("transformationType") : transformationType;
        logger.info("TRANSFORMATION TYPE : " +transformationType);
        // map key
        String filePathString = ((FileSplit) context.getInputSplit()).getPath().toString();
        // The full path string becomes the file identity used by map.
        fileNameKey = new Text(filePathString);

        // get overlapping framework, assuming corner tile is full size
        minULC[0] = minULC[0] - tileWidth;
        minULC[1] = minULC[1] - tileHeight;
        minULC[2] = minULC[2] - tileDepth;
    }

    // transforms the stack and emits its piece for every overlapping tile
    public void map(Object key, BytesWritable imageByte, Context context) throws InterruptedException {

        // Only the last path segment is used, so files with the same name in different folders
        // resolve to the same stack.
        String[] path = fileNameKey.toString().split("/");
        String fileName = path[path.length - 1];

        if (!fileName.endsWith(".tif")) {
            // ignore non-image files
            return;
        }
        // get stack position
        String stackName = fileName.split("\\.tif")[0];
        int stackId = stackIds.get(stackName) -1;    //0-indexing
        double[] position = stackPositions[stackId];


        ImagePlus transformedStack = null;
        
        // The enum check ignores case, so Identity and IDENTITY both pass, and the method looked
        // up is then the lower-cased name, for example identity.
        if (EnumUtils.isValidEnum(RtTransform.transformationType.class, transformationType.toUpperCase())) {  
            // the transformation method is looked up by the lower-cased type name
            try {
                // The method must be static and take exactly these parameter types, because it is
                // invoked with a null receiver.
                Method transformMethod = RtTransform.class.getDeclaredMethod(transformationType.toLowerCase(),
                        BytesWritable.class, int.class, double[].class, double[][].class, short.class);
                transformedStack = (ImagePlus) transformMethod.invoke(null, imageByte, stackId, position, T, emptyVoxelValue);
            } catch (Exception e) {
                String error = "stackId: " + stackId + ", transformationType: " + transformationType ;
                // Reflection and transformation errors are rethrown with the stack id and type
                // attached, so a failed task names its stack.
                throw new InterruptedException(e.toString() + "; " + error);
            }

        }else {
            throw new InterruptedException(String.format("Transformation type {%s} is not supported.", transformationType));
        }

        // The cast truncates toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
        int stackX = (int) position[0];
        int stackY = (int) position[1];
        int stackZ = (int) position[2];
        ImageStack stack = transformedStack.getStack();
        int stackWidth = stack.getWidth(); // get image dims
        int stackHeight = stack.getHeight();
        int stackDepth = stack.getSize();
        // Holds an inclusive range of tile indices per axis, counted from the shifted origin.
        int[][] tilesPosition = getOverlappingTiles(stackX, stackY, stackZ, stackWidth, stackHeight, stackDepth);
        for (int x = tilesPosition[0][0]; x <= tilesPosition[0][1]; x++) {
            for (int y = tilesPosition[1][0]; y <= tilesPosition[1][1]; y++) {
                for (int z = tilesPosition[2][0]; z <= tilesPosition[2][1]; z++) {

                    //calculating tile's region of interest within an image
                    int tileULCX = x * tileWidth+ minULC[0];                    //0-indexed
                    int tileULCY = y * tileHeight + minULC[1];                    //0-indexed
                    int tileULCZ = z * tileDepth + minULC[2];                    //0-indexed
                    int startX = Math.max(0, tileULCX - stackX);
                    int endX = Math.min(stackWidth, tileULCX + tileWidth - stackX);
                    int offsetX = startX + stackX - tileULCX;
                    int startY = Math.max(0, tileULCY - stackY);
                    int endY = Math.min(stackHeight, tileULCY + tileHeight - stackY);
                    int offsetY = startY + stackY - tileULCY;
                    int startZ = Math.max(0, tileULCZ - stackZ);
                    int endZ = Math.min(stackDepth, tileULCZ + tileDepth - stackZ);
                    int offsetZ = startZ + stackZ - tileULCZ;
                    //if some dimensions aren't full tile sized then set them accordingly
                    int partialWidth = endX-startX;
                    int partialHeight = endY-startY;
                    int partialDepth = endZ-startZ;

                    try {
                        // crop takes a start and a size, not an end, in stack-local coordinates.
                        ImageStack partialStack = stack.crop(startX, startY, startZ, partialWidth, partialHeight, partialDepth);
                        ImagePlus piece = new ImagePlus("", partialStack);
                        byte[] output = ZenratroHelper.ImageToBytes(piece);
                        //get tile ID
                        Text outputKey = getTileID(tileULCX, tileULCY, tileULCZ);
                        //value send to reducer
                        //offset is the location in global stack where to start placing voxels in tile
                        int[] stackInfo = {offsetX, offsetY, offsetZ};
                        ZenratroMR.ImageAndOffsetInTile outputValue = new ZenratroMR.ImageAndOffsetInTile(new BytesWritable(output), stackInfo);
                        context.write(outputKey, outputValue);
                    } catch (Exception e) {
                        // Any failure in cropping, encoding or writing aborts the task as an
                        // IllegalArgumentException that carries the cause's text.
                        throw new IllegalArgumentException("zenratro failed at mapper partition: " + e);
                    }
                }
            }
        }
    }

////
// Helper Functions
////

    /**
     * given pixel position and size of stack, find the overlapping tiles as x,y,z ranges, 0-indexed.
     * @param stackX
     * @param stackY
     * @param stackZ
     * @param stackWidth
     * @param stackHeight
     * @param stackDepth
     * @return x, y, z range
     */
    private int[][] getOverlappingTiles(int stackX, int stackY, int stackZ, int stackWidth, int stackHeight, int stackDepth) {
        int tile0ULX = minULC[0];
        int tile0ULY = minULC[1];
        int tile0ULZ = minULC[2];
        // Floor division, as a transformed stack may lie left of the shifted origin. The -1 makes
        // the end index inclusive. For example, origin -156, width 256, stack at 100 wide 600:
        // start 256/256=1, end 855/256=3.
        int startX = Math.floorDiv(stackX-tile0ULX, tileWidth);
        int endX = Math.floorDiv(stackX+ stackWidth-tile0ULX-1, tileWidth);
        int startY = Math.floorDiv(stackY-tile0ULY, tileHeight);
        int endY = Math.floorDiv(stackY+ stackHeight-tile0ULY-1, tileHeight);
        int startZ = Math.floorDiv(stackZ-tile0ULZ, tileDepth);
        int endZ = Math.floorDiv(stackZ+stackDepth-tile0ULZ-1, tileDepth);
        // Returned as {{startX,endX},{startY,endY},{startZ,endZ}}, with both ends inclusive to
        // match the <= loops in map.
        int[] x = new int[] { startX, endX };
        int[] y = new int[] { startY, endY };
        int[] z = new int[] { startZ, endZ };
        return new int[][] { x, y, z };
    }


    private void readCacheFile(Context context) throws IOException {
        String voxelValue = context.getConfiguration().get("emptyVoxelValue");
        // A value outside the short range throws NumberFormatException and fails setup.
        emptyVoxelValue = Short.parseShort(voxelValue);
        URI[] cacheFiles = context.getCacheFiles();
        // The cache file list only decides whether loading happens; the CSVs themselves are read
        // from csvPath through the configured FileSystem.
        if (cacheFiles != null && cacheFiles.length > 0) {
            Configuration conf = context.getConfiguration();
            FileSystem fs = FileSystem.get(conf);
            //get path of hdfs if required
            String csvPath = conf.get("csvPath");
            // Each of the four files is optional: a missing file is only logged, but any other
            // IOException still fails setup.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + "StackPositions_pixels.csv"))));
                // Each axis starts at Integer.MAX_VALUE, the identity for a running minimum,
                // before the array is handed to readStackPositions.
                minULC = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
                stackPositions = ZenratroHelper.readStackPositions(reader, minULC);
                reader.close();
            } catch (FileNotFoundException e) {
                logger.info("file StackPositions_pixels.csv not present");
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + "StackIds.csv"))));
                parseStackIds(reader);
                reader.close();
            } catch (FileNotFoundException e) {
                logger.info("file StackIds.csv not present");
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + "Parameters.csv"))));
                // Fills the parameters map, which setup consults for transformationType.
                ZenratroHelper.getParameters(reader,parameters);
                reader.close();
            } catch (FileNotFoundException e) {
                logger.info("file Parameters.csv not present");
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + "StackTransformation.csv"))));
                readTransformation(reader);
                reader.close();
            } catch (FileNotFoundException e) {
                logger.info("file StackTransformation.csv not present");
            }


        }
    }

    private void readTransformation(BufferedReader reader) throws IOException{
        // The second field of the header line gives a row length; each following line is one row
        // of comma-separated doubles.
        String line = reader.readLine();
        String info[] = line.split(",");
        int rowLength = Integer.parseInt(info[1]);
        List<String []> transformationList = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            String []row = line.split(",");
            transformationList.add(row);
        }
        T = new double[transformationList.size()][rowLength];
        for (int i=0; i<transformationList.size(); i++) {
            // Each row is replaced by its parsed array, so a row's real length follows its own
            // line, not the header. For example, three lines of 4 values give a 3 by 4 matrix
            // whatever the header says.
            T[i] = Arrays.stream(transformationList.get(i)).mapToDouble(Double::parseDouble).toArray();
        }

    }

    /**
     * Each line is name,id. A repeated name keeps the last id, and a non-integer id throws
     * NumberFormatException.
     */
    private void parseStackIds(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String []row = line.split(",");
            stackIds.put(row[0], Integer.valueOf(row[1]));
        }
    }

    /**
     * Builds the key in the form x_y_z from the tile's global upper-left corner, for example
     * 100_-156_0.
     */
    private Text getTileID(int x, int y, int z) {
        return new Text(x + "_" + y + "_" + z);
    }

    /**
     * This method is used for getting naming tiles for fixed overlapping frameworks
     */
    private Text getTileIDFixed(int x, int y, int z) {

        int tileULCX = x - minULC[0];                    //this might be negative due to tile rounding offset, require to adjust
        int tileULCY = y - minULC[1];
        int tileULCZ = z - minULC[2];

        return new Text(tileULCX + "_" + tileULCY + "_" + tileULCZ);
    }

}
