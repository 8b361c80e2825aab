/*
 * Reads every input file whole, as a single record. isSplitable returning false keeps each file in
 * one split, so the reader that createRecordReader returns sees the full file length. The reader's
 * nextKeyValue reads the file into the reused value and yields a NullWritable key only on its
 * first call. initialize must run before nextKeyValue, which reads the file through the split and
 * context that initialize stores.
 */
package zenratro;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Hands each input file, unsplit, to the mapper as one BytesWritable value.
 */
public class WholeFileInputFormat extends FileInputFormat<NullWritable, BytesWritable> {

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        // With no splitting, the split handed to the reader covers the whole file.
        return false;
    }

    @Override
    public RecordReader<NullWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new RecordReader<NullWritable, BytesWritable>() {
            private FileSplit fileSplit;
            private TaskAttemptContext taskContext;
            // The same BytesWritable is refilled and returned for the one record, so
            // getCurrentValue always hands back this object.
            private final BytesWritable value = new BytesWritable();
            private boolean processed = false;

            @Override
            public void initialize(InputSplit inputSplit, TaskAttemptContext attemptContext) {
                fileSplit = (FileSplit) inputSplit;
                taskContext = attemptContext;
            }

            @Override
            public boolean nextKeyValue() throws IOException {
                // Once the file has been delivered, later calls report end of input, so each split
                // gives exactly one record.
                if (processed)
                    return false;
                // The buffer is sized from the split length cast to int, so the whole file must
                // fit in one Java array.
                byte[] contents = new byte[(int) fileSplit.getLength()];
                Path file = fileSplit.getPath();
                // try-with-resources closes the stream even when readFully throws, for example on
                // a file shorter than the split length.
                try (FSDataInputStream in = file.getFileSystem(taskContext.getConfiguration()).open(file)) {
                    IOUtils.readFully(in, contents, 0, contents.length);
                }
                value.set(contents, 0, contents.length);
                processed = true;
                return true;
            }

            @Override
            public NullWritable getCurrentKey() {
                return NullWritable.get();
            }

            @Override
            public BytesWritable getCurrentValue() {
                return value;
            }

            @Override
            public float getProgress() {
                // Progress jumps straight from 0 to 1, since the single record is read in one
                // step.
                return processed ? 1.0f : 0.0f;
            }

            // Nothing is held open here, because nextKeyValue closes its stream before it returns.
            @Override
            public void close() {
            }
        };
    }
}
