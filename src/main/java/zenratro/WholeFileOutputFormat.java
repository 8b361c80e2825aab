/*
 * Writes each reduce output record as a file of its own under the output committer's work path,
 * named after the key with the configured extension. The writer opens, fills and closes one file
 * per write call, so no stream outlives a record.
 */
package zenratro;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;

/**
 * Writes each record's bytes to a file of its own, named key + "." + output-file-format, which the
 * output committer moves into the job's output folder.
 */
public class WholeFileOutputFormat extends FileOutputFormat<Text, BytesWritable> {

    @Override
    public RecordWriter<Text, BytesWritable> getRecordWriter(TaskAttemptContext context) throws IOException {
        // The committer must be a PathOutputCommitter for this cast. Its work path is where the
        // task writes before the committer moves the files into the output folder.
        Path folder = ((PathOutputCommitter) getOutputCommitter(context)).getWorkPath();
        String extension = context.getConfiguration().get("output-file-format");
        return new RecordWriter<Text, BytesWritable>() {
            @Override
            public void write(Text key, BytesWritable value) throws IOException {
                // For example, key "4_0_0" with output-file-format "png" gives the file 4_0_0.png.
                Path file = new Path(folder, key + "." + extension);
                try (FSDataOutputStream out = file.getFileSystem(context.getConfiguration()).create(file)) {
                    // Only the first getLength bytes are written, because the array that getBytes
                    // returns can be longer than the data it holds.
                    out.write(value.getBytes(), 0, value.getLength());
                }
            }

            @Override
            public void close(TaskAttemptContext attemptContext) {
            }
        };
    }
}
