/*
 * Configures and launches a Hadoop job that cuts image stacks into a fixed grid of tiles.
 * ZenratroMapper reads each input file as a whole, transforms it, and emits pieces keyed by tile.
 * ZenratroReducer receives those pieces grouped by key, and WholeFileOutputFormat writes the
 * output under <output>/Zoom1. Settings reach the tasks through the job configuration keys
 * tileDim, emptyVoxelValue and csvPath, and the CSV folder is registered as a cache file. After a
 * successful run, the driver averages the reducer's X, Y and Z counters over TOTAL_TILES and reads
 * the stack origin from StackPositions_pixels.csv, writing each result into its own CSV folder
 * beside Zoom1.
 */
package zenratro;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs as a Hadoop Tool, so ToolRunner applies generic command-line options to getConf() before
 * run is called.
 */
public class ZenratroMR extends Configured implements Tool {

    private static final Logger logger = LogManager.getLogger(ZenratroMR.class);

    int tileWidth;
    int tileHeight;
    int tileDepth;
    double[][] stackPositions = null;
    double[][] T;
    /**
     * Set after the job from StackPositions_pixels.csv by ZenratroHelper.getOrigin and written to
     * minULC.csv.
     */
    int[] minULC;       //minimum ULC coordinate
    Map<String, Integer> stackIds = new HashMap<>();
    Map<String,String> parameters = new HashMap<>();


    /**
     * Main method for running the Zenratro MapReduce code as a tool
     * Jobs are run using context for information transferring
     *
     * @param args Command line arguments for the job
     * @return Exit code for the code. Code is 0 for success and 1 for failure
     * @throws Exception
     */
    @Override
    public int run(String[] args) throws Exception {
        // Positional arguments that remain after ToolRunner has stripped the generic Hadoop
        // options: image folder, CSV folder, output folder and tile dimensions.
        String imageFolderPath = args[1]; //stack images
        String csvFolderPath = args[2];
        String outputFolderName = args[3];
        // Must be three comma-separated integers, width,height,depth; both the mapper and the
        // averaging below split it on ','.
        String tileDim = args[4];                                               // tile dimension HDFS doesn't support space between the commas!
        // Default fill value for voxels; the mapper parses it as a short, so it must lie within
        // -32768..32767.
        String emptyVoxelValue = "111";
        if (args.length > 5) {
            emptyVoxelValue = args[5];
        }
        //since we always have only one output channel
        String outputPath = outputFolderName+"/Zoom1";
        // Deletes through java.io.File, so it clears the path on the local file system, whereas
        // FileOutputFormat fails the job if Zoom1 already exists in the job's file system.
        deleteDirectory(outputFolderName);
        //get hdfs configuration
        Configuration conf = getConf();
        Job job = Job.getInstance(conf, "Re-tile Mapreduce");
        //set job's parameters
        job.setJarByClass(ZenratroMR.class);
        Configuration jobConf = job.getConfiguration();
        //parameters
        jobConf.setStrings("tileDim", tileDim);
        // Both keys are read back in the mapper's setup.
        jobConf.setStrings("emptyVoxelValue", emptyVoxelValue);
        //setting to ',' instead of tab - default. Easier for importing later on
        jobConf.set("mapreduce.output.textoutputformat.separator", ",");
        jobConf.set("output-file-format", "png");
        // Suppresses the _SUCCESS marker, so the output folder holds only the job output and the
        // CSV folders written below.
        jobConf.set("mapreduce.fileoutputcommitter.marksuccessfuljobs","false");
        // The mapper opens the CSV files from this path through FileSystem, not from the localized
        // cache copy.
        jobConf.set("csvPath", csvFolderPath);
        //mapper
        job.setMapperClass(ZenratroMapper.class);
        // The mapper treats each value as the bytes of a complete .tif stack.
        job.setInputFormatClass(WholeFileInputFormat.class);
        //set mapper key class - file name
        job.setMapOutputKeyClass(Text.class);
        //value class - image byte array
        job.setMapOutputValueClass(ImageAndOffsetInTile.class);
        //reducer
        job.setReducerClass(ZenratroReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(BytesWritable.class);                            //byte array
        job.setOutputFormatClass(WholeFileOutputFormat.class);
        //cache files
        job.addCacheFile(new URI(csvFolderPath));
        //input path
        FileInputFormat.addInputPath(job, new Path(imageFolderPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        // Blocks until the job ends; the true argument prints progress meanwhile.
        boolean success = job.waitForCompletion(true);
        if (!success) {
            logger.error("Map-Reduce Job Failed");
            return 1;
        } else {
            try {
                Counters counters = job.getCounters();
                //access counter
                long x = counters.findCounter(ZenratroReducer.COORDS_COUNTER.X).getValue();
                long y = counters.findCounter(ZenratroReducer.COORDS_COUNTER.Y).getValue();
                long z = counters.findCounter(ZenratroReducer.COORDS_COUNTER.Z).getValue();
                long total = counters.findCounter(ZenratroReducer.COORDS_COUNTER.TOTAL_TILES).getValue();
                String[] tileDimInfo = tileDim.split(",");
                // Adds half a tile per axis to the mean of each counter. For example, an X sum of
                // 5120 over 10 tiles with width 256 gives 512 + 128 = 640. Long division
                // truncates, and a TOTAL_TILES of zero throws ArithmeticException, which is
                // handled below as a failure.
                int shiftX = Integer.parseInt(tileDimInfo[0]) / 2;
                int shiftY = Integer.parseInt(tileDimInfo[1]) / 2;
                int shiftZ = Integer.parseInt(tileDimInfo[2]) / 2;
                long avgX = x / total + shiftX;
                long avgY = y / total + shiftY;
                long avgZ = z / total + shiftZ;
                FileSystem fs = FileSystem.get(conf);
                String avgCoords = avgX+","+avgY+","+avgZ+","+total;
                // Written as the single line avgX,avgY,avgZ,total to
                // <output>/avgCoords/avgCoords.csv.
                writeToCSV(fs,avgCoords,outputFolderName,"avgCoords");
                // get origin coordinates
                BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvFolderPath + "/" + "StackPositions_pixels.csv"))));
                //get minimum ULC
                minULC = ZenratroHelper.getOrigin(reader);
                reader.close();
                String minULCString = minULC[0]+","+minULC[1]+","+minULC[2];
                writeToCSV(fs,minULCString,outputFolderName,"minULC");
            } catch (Exception e) {
                logger.error("Job Failed");
                return 1;
            }
        }

        return 0;
    }

    /**
     * Creates dirPath/fileName and writes data into fileName.csv inside it. FileSystem.create
     * replaces an existing file, and writeBytes keeps only the low byte of each char, which is
     * enough for the digits, signs and commas passed here.
     */
    private static void writeToCSV(FileSystem fs, String data, String dirPath, String fileName) throws IOException {
        String fileFolderPath = dirPath+"/"+fileName;
        fs.mkdirs(new Path(fileFolderPath));
        String filePath = fileFolderPath+"/"+fileName+".csv";
        FSDataOutputStream outputStream = fs.create(new Path(filePath));
        outputStream.writeBytes(data);
        outputStream.close();
        logger.info("End Write file into hdfs");
    }

    /**
     * Class for the image and offset combo
     */
    public static class ImageAndOffsetInTile implements Writable {
        private BytesWritable imageBytes;
        private IntWritable offsetX;
        private IntWritable offsetY;
        private IntWritable offsetZ;

        public ImageAndOffsetInTile() {
            init();
        }

        /**
         * Constructor to set the values
         *
         * @param bytes   Bytes of the image
         * @param offsets Offset of image
         */
        public ImageAndOffsetInTile(BytesWritable bytes, int[] offsets) {
            init();
            // BytesWritable.set copies the contents, so later changes to bytes do not reach this
            // value.
            this.imageBytes.set(bytes);
            // offsets must hold at least three entries, in x, y, z order.
            this.offsetX.set(offsets[0]);
            this.offsetY.set(offsets[1]);
            this.offsetZ.set(offsets[2]);
        }

        /**
         * Setting default values
         */
        private void init() {
            this.imageBytes = new BytesWritable();
            this.offsetX = new IntWritable();
            this.offsetY = new IntWritable();
            this.offsetZ = new IntWritable();
        }

        /* (non-Javadoc)
         * @see org.apache.hadoop.io.Writable#write(java.io.DataOutput)
         */
        @Override
        public void write(DataOutput out) throws IOException {
            // This field order must match readFields exactly, because the stream carries no field
            // names.
            imageBytes.write(out);
            offsetX.write(out);
            offsetY.write(out);
            offsetZ.write(out);
        }

        /* (non-Javadoc)
         * @see org.apache.hadoop.io.Writable#readFields(java.io.DataInput)
         */
        @Override
        public void readFields(DataInput in) throws IOException {
            imageBytes.readFields(in);
            offsetX.readFields(in);
            offsetY.readFields(in);
            offsetZ.readFields(in);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Prints only the offsets, for example 50_0_12; the image bytes are left out.
            return this.offsetX.toString() + "_" + this.offsetY.toString() + "_" + this.offsetZ.toString();
        }

        public BytesWritable getImageBytes() {
            return imageBytes;
        }

        /**
         * The setters replace the held instance instead of copying into it, so the caller's object
         * becomes shared.
         */
        public void setImageBytes(BytesWritable imageBytes) {
            this.imageBytes = imageBytes;
        }

        public IntWritable getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(IntWritable offsetX) {
            this.offsetX = offsetX;
        }

        public IntWritable getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(IntWritable offsetY) {
            this.offsetY = offsetY;
        }

        public IntWritable getOffsetZ() {
            return offsetZ;
        }

        public void setOffsetZ(IntWritable offsetZ) {
            this.offsetZ = offsetZ;
        }

    }

    /**
     * Method for deleting an already existing directory. Used when running the program iteratively
     *
     * @param path Path of deleting string
     */
    protected static void deleteDirectory(String path) {
        File outputDir = new File(path);
        if (outputDir.isDirectory()) {
            File[] listFiles = outputDir.listFiles();
            // Children are removed first because File.delete does not remove a non-empty
            // directory; the results of delete are ignored, so a failed deletion goes unreported.
            for (File file : listFiles) {
                if (file.isDirectory())
                    deleteDirectory(file.getPath());
                else
                    file.delete();
            }
            outputDir.delete();
            logger.info("delete files from path: " + path);
        } else {
            logger.info("no previous history");
        }

    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            // ToolRunner parses the generic Hadoop options into the configuration and passes the
            // remaining arguments to run.
            exitCode = ToolRunner.run(new ZenratroMR(), args);
        } catch (Exception e) {
            logger.error("", e);
        }
        // exitCode stays 1 if run threw.
        System.exit(exitCode);
    }

}
