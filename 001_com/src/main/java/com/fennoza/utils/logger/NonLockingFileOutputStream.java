package com.fennoza.utils.logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Basically just a version of {@link java.io.FileOutputStream} that opens the file through
 * {@link Files#newOutputStream(Path, OpenOption...)}.
 */
public class NonLockingFileOutputStream extends OutputStream
{
  private Path file;

  private OutputStream fos;

  /**
   * CREATE makes a missing file, and APPEND sends every write to the current end of the file.
   */
  private static final OpenOption[] APPEND_OPTIONS =
      new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE };
  /**
   * TRUNCATE_EXISTING empties an existing file before writing.
   */
  private static final OpenOption[] NO_APPEND_OPTIONS =
      new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE };

  /**
   * @param file the file to write to
   * @param append true to append to the file, false to truncate it
   */
  public NonLockingFileOutputStream(File file, boolean append) throws IOException
  {
    super();
    this.file = file.toPath();
    // The file is opened through NIO rather than through FileOutputStream.
    fos = Files.newOutputStream(this.file, append ? APPEND_OPTIONS : NO_APPEND_OPTIONS);
  }

  /**
   * @return the file
   */
  public Path getFile()
  {
    return file;
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int b) throws IOException
  {
    // Only the single-byte write is overridden. OutputStream's default array writes forward each
    // byte here.
    fos.write(b);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws IOException
  {
    fos.close();
  }
}
