import ag.leonardo.commons.ftp.FTPUploader;

/**
 * Uploads the file or directory named first on the command line to the remote path named second,
 * with the FTP settings of the file named by -Dftp.configuration.file.
 */
public class UploadRelease {

    public static void main(String[] args) {
        new FTPUploader().upload(args[0], args[1]);
    }
}
