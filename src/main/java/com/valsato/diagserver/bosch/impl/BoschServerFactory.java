/*
 * Builds a BoschServer from encrypted, serialized ODX documents listed in the internal settings.
 * createInstance runs initBoschServer, which loads the documents and passes them, with the same
 * settings, to the constructor. Each call builds a new server, which also becomes BoschServer's
 * static instance. Settings and load problems are logged rather than thrown, so the result can be
 * null and the document array can hold null entries.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.dart2.framework.odxparser.OdxDocument;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.diagserver.bosch.api.BoschServerAPI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoschServerFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(BoschServerFactory.class);

  /**
   * Stays null, or keeps the earlier server, when settings cannot be loaded before the constructor
   * runs.
   */
  protected BoschServer boschServer;


  private void initBoschServer() {
    try {
      this.boschServer = new BoschServer(loadOdxData(),SettingsProxy.getInstance().getInternalSettings());
      this.boschServer.getEcus();
      LOGGER.info("ODX-Server loaded successfully");
    } catch (ConfigurationNotFoundException e) {
      LOGGER.error("Error loading ODX-Server", e);
    }
  }

  /**
   * odxFilePath is concatenated directly onto each odxFiles entry, and odxFileNames is used only
   * for its count; for example, path /odx/ with files a.ser,b.ser and names A,B loads /odx/a.ser
   * and /odx/b.ser. A count mismatch returns an empty array.
   */
  private OdxDocument[] loadOdxData() {
    String[] odxFile;
    String[] odxName;
    OdxDocument[] odxDocuments = new OdxDocument[0];
    String propOdxPath = null;

    try {
      propOdxPath = SettingsProxy.getInstance().getInternalSettings().getProperty("odxFilePath");
    } catch (ConfigurationNotFoundException e) {
      LOGGER.error("Property 'odxFilePath' not found", e);
    }
    LOGGER.info("odxFilePath: {}", propOdxPath);

    if (null != propOdxPath) {
      String propOdxFiles = "";
      try {
        propOdxFiles = SettingsProxy.getInstance().getInternalSettings().getProperty("odxFiles");
      } catch (ConfigurationNotFoundException e) {
        LOGGER.error("Property 'odxFiles' not found", e);
      }
      String propOdxFileNames = "";
      try {
        propOdxFileNames = SettingsProxy.getInstance().getInternalSettings().getProperty("odxFileNames");
      } catch (ConfigurationNotFoundException e) {
        LOGGER.error("Property 'odxFileNames' not found", e);
      }

      // A missing property becomes one empty entry after split, so an empty odxFiles paired with
      // an empty odxFileNames passes both length checks and loads one document from the bare path.
      odxFile = Objects.toString(propOdxFiles, "").split(",");
      odxName = Objects.toString(propOdxFileNames, "").split(",");

      if ((odxFile.length > 0) && (odxName.length > 0)) {
        if (odxFile.length == odxName.length) {
          odxDocuments = new OdxDocument[odxFile.length];
          for (int i = 0; i < odxFile.length; i++) {
            LOGGER.debug(odxFile[i]);
            odxDocuments[i] = deserializeDocument(propOdxPath + odxFile[i]);
          }
        } else {
          LOGGER.error("Please check properties 'odxFiles' and 'odxFileNames' if filled correctly");
        }
      } else {
        LOGGER.error("Please check properties 'odxFiles' and 'odxFileNames' if filled correctly");
      }
    } else {
      LOGGER.error("Property 'odxFilePath' is empty");
    }
    return odxDocuments;
  }

  /**
   * deserializes an odx file.
   *
   * @return deserialized odx document.
   */
  private OdxDocument deserializeDocument(String file) {
    // Decrypts the resource with AES, reads one SealedObject from the decrypted stream and unseals
    // it with the same cipher; any failure is logged and null is returned.
    OdxDocument odxDocument = null;
    try {
      Cipher c = Cipher.getInstance("AES");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY_".getBytes(), "AES"));
      // The path is resolved on the classpath through this class; a missing resource throws
      // FileNotFoundException, which the IOException handler below catches.
      try (InputStream in = Optional.ofNullable(this.getClass().getResourceAsStream(file))
               .orElseThrow(() -> new FileNotFoundException(file));
           CipherInputStream cin = new CipherInputStream(in, c);
           ObjectInputStream oin = new ObjectInputStream(cin)
      ) {
        SealedObject so = (SealedObject) oin.readObject();
        odxDocument = (OdxDocument) so.getObject(c);
      } catch (IOException | ClassNotFoundException | BadPaddingException ex) {
        LOGGER.error("Error loading seriallized odx file {}", file, ex);
      }
    }

    catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException ex) {
      LOGGER.error("Error loading serialized odx file {}", file, ex);
    }
    return odxDocument;
  }


  /**
   * Each call creates a new server.
   */
  public BoschServerAPI createInstance() {
    initBoschServer();
    return this.boschServer;
  }
}
