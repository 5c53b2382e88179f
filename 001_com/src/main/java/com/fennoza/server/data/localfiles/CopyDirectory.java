package com.fennoza.server.data.localfiles;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File visitor that recreates the source directory tree under the target
 * directory and moves the visited files into it
 */
public class CopyDirectory extends SimpleFileVisitor<Path>
{
    /**
     * sourceDir must be an ancestor of every visited path and of the same path type as targetDir,
     * otherwise relativize throws IllegalArgumentException.
     */
    private Path sourceDir;
    private Path targetDir;

    /**
     * Ctor. Initializes the source and target directory
     *
     * @param sourceDir the source directory
     * @param targetDir the target directory
     */
    public CopyDirectory(Path sourceDir, Path targetDir)
    {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
    }

    /**
     * Called for each file; moves it to the matching location in the target directory
     * @param file the current file
     * @param attrs the file attributes
     */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
    {
        try
        {
            // The relative part is kept, e.g. source /a, file /a/b/c.txt, target /t gives
            // /t/b/c.txt. With no copy options the move fails if that target already exists.
            Files.move(file, targetDir.resolve(sourceDir.relativize(file)));
        }
        catch (IOException e)
        {
            Slf4jLoggerManager.getSystemLogger().info("Error while doing a backup of file: " + file.getFileName().getName(0));
            // Rethrowing from the visitor stops the walk, so files after this one are left in the
            // source tree.
            throw e;
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * Called before a directory visit starts; creates the matching directory in the target directory
     * @param dir the current directory
     * @param attrs the directory attributes
     */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
    {
        String newFolderName = "";

        try
        {
            // The first visited directory is sourceDir itself. It relativizes to an empty path,
            // which maps to targetDir, so targetDir must not exist yet. Its parent must exist,
            // since createDirectory makes only one level.
            newFolderName = targetDir.resolve(sourceDir.relativize(dir)).getFileName().getName(0).toString();
            Files.createDirectory(targetDir.resolve(sourceDir.relativize(dir)));

        }
        catch (IOException e)
        {
            if(newFolderName.equals(""))
            {
                Slf4jLoggerManager.getSystemLogger().info("Error while doing a copy of folder: " + dir.getFileName().getName(0));
            }
            else
                Slf4jLoggerManager.getSystemLogger().info("Error w" + "Could not create folder : " + newFolderName);

            // Rethrowing ends the walk before any file in this directory is moved.
            throw e;
        }


        return FileVisitResult.CONTINUE;
    }
}
