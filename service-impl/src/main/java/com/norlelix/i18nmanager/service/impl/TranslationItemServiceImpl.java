/*
 * Stores, looks up, counts and deletes translation items for keys and languages, with a free-tier
 * limit enforced when the class-level license check does not succeed. A static initializer runs
 * once at class load. It looks in a license directory, verifies each file there against embedded
 * public keys and sets `licensed`. Lookups go from getTranslation through findSingleByFilter and
 * findByFilter, which resolves the language hierarchy before querying the DAO; results are cached.
 * Every write evicts the translation cache. While unlicensed, non-reserved keys are counted per
 * language against FREE_LICENCE_TRANSLATION_LIMIT before writes.
 */
package com.norlelix.i18nmanager.service.impl;

import com.norlelix.i18nmanager.dao.TranslationItemDao;
import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.filters.TranslationItemFilter;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.norlelix.i18nmanager.service.I18nKeyService;
import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.norlelix.logger.LoggedFeatures;
import com.norlelix.service.exception.FreeLimitReachedException;
import com.flowingcode.backendcore.model.ConstraintBuilder;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.service.CrudServiceMixin;
import com.flowingcode.backendcore.validation.ValidationException;

import jakarta.transaction.Transactional;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class TranslationItemServiceImpl implements TranslationItemService, CrudServiceMixin<TranslationItemDto, Integer> {

  private final TranslationItemDao crudDao;
  private final LanguageService langService;
  private final I18nKeyService keyService;
  /**
   * Assigned once, at the end of the static block; true only when a verified, matching, unexpired
   * license reaches the activation branch. processAll and saveKeyAndTranslation read it to decide
   * whether the free limit applies.
   */
  static final boolean licensed;

  static {
    // Stays false on every path except the activation branch, so any early exit or failure leaves
    // the class unlicensed.
    boolean licenseValid = false;
    {
      Class<?> typeRef = TranslationItemServiceImpl.class;
      final String productName = "I18N-MANAGER";
      Logger log = null;
      try {
        String productKey = productName;

        // The digest of the UUID plus the product key is passed to LoggedFeatures.add, and its
        // boolean result decides whether a logger is created; any failure here counts as true.
        boolean termsAccepted;
        try {
          MessageDigest messageDigest = MessageDigest.getInstance(decode(""));
          messageDigest.update((LoggedFeatures.UUID + productKey).getBytes());
          String value = Base64.getEncoder().encodeToString(messageDigest.digest());
          termsAccepted = LoggedFeatures.add(value);
        } catch (Exception ex) {
          termsAccepted = true;
        }
        // Messages are only logged when the feature is newly registered; the check runs either way
        if (termsAccepted) {
          // When no logger is created, log stays null and every later log call is skipped because
          // each one is guarded by a null check.
          log = Logger.getLogger(decode(""));
        }

        // The default is a directory read from a system property with a dot-prefixed subfolder
        // appended; an environment variable overrides it, and a second property is only used when
        // that variable is absent.
        String licenseDir =
            System.getProperty(decode("")) + File.separator + ".norlelix";
        Optional<String> envDir = Optional.ofNullable(System.getenv(decode("")));
        Optional<String> propertyDir = Optional.ofNullable(System.getProperty(decode("")));

        if (envDir.isPresent()) {
          licenseDir = envDir.get();
        } else if (propertyDir.isPresent()) {
          licenseDir = propertyDir.get();
        }

        File file = new File(licenseDir);

        // A missing directory ends the check at once, leaving licensed false.
        if (!file.exists()) {
          if (log != null) {
            log.log(Level.INFO, decode(""));
          }
          throw new TranslationItemServiceImplu20b31();
        }
        File[] files = file.listFiles();

        // File.listFiles returns null when the path is not a directory or cannot be read, so both
        // null and an empty listing end the check.
        if (Optional.ofNullable(files).isEmpty() || files.length == 0) {
          if (log != null) {
            log.log(Level.INFO, decode(""));
          }

          throw new TranslationItemServiceImplu20b31();
        }

        int result = 0;
        String scope = null;
        // Manifest scope lookup, currently disabled
        if (result != 0) {
          try {
            Enumeration<URL> resources = typeRef.getClassLoader().getResources(decode(""));
            while (scope == null && resources.hasMoreElements()) {
              URL url = resources.nextElement();
              Manifest manifest = new Manifest(url.openStream());
              try {
                Attributes attributes = manifest.getMainAttributes();
                if (attributes.containsValue(productName)) {
                  if (log != null) {
                    log.log(Level.FINE, decode(""));
                  }
                  scope = attributes.getValue(decode(""));
                }
              } catch (Exception ex) {
                final String reason = ex.getMessage() != null ? ex.getClass().getSimpleName() + " " + ex.getMessage()
                    : ex.getClass().getSimpleName();
                if (log != null) {
                  log.log(Level.INFO, "Problem processing manifest file " + url + ". Error: " + reason);
                }
              }
            }
          } catch (Exception ex) {
            final String reason = ex.getMessage() != null ? ex.getClass().getSimpleName() + " " + ex.getMessage()
                : ex.getClass().getSimpleName();
            if (log != null) {
              log.log(Level.WARNING, "Problem processing manifest files: " + reason);
            }
          }

          if (scope == null) {
            if (log != null) {
              log.log(Level.INFO, decode(""));
            }
            throw new TranslationItemServiceImplu20b31();
          }
        }

        // May be null; in that case the first verified, unexpired license supplies the id that
        // every later file must match.
        String sysLicenseId = System.getProperty(decode(""));
        // Parsed as an Instant for each verified license, so it must be in ISO-8601 instant form
        // or Instant.parse throws and that file is skipped.
        final String today = decode("");
        if (log != null) {
          log.log(Level.FINE, String.format(decode(""), productName, today));
        }
        String[] LicensePublicKeys = new String[] {
           decode("")
        };

        // A key that fails to decode or parse leaves a null slot, which the verification loop
        // skips.
        PublicKey[] publicKeys = new PublicKey[LicensePublicKeys.length];
        for (int i = 0; i < LicensePublicKeys.length; i++) {
          try {
            byte[] publicKeyRaw = Base64.getDecoder().decode(LicensePublicKeys[i]);
            KeyFactory keyFactory = KeyFactory.getInstance(decode(""));
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyRaw));
            publicKeys[i] = publicKey;
          } catch (Exception ex) {
            final String reason = ex.getMessage() != null ? ex.getClass().getSimpleName() + " " + ex.getMessage()
                : ex.getClass().getSimpleName();
            if (log != null) {
              log.log(Level.INFO, String.format(decode(""), i, reason));
            }
          }
        }

        // Each file is read as a binary license and tried against the keys in order; the first key
        // that verifies it decides the outcome for that file.
        for (File file_ : files) {
          try (LicenseReader licenseReader = new LicenseReader(file_)) {
            License license = licenseReader.read(IOFormat.BINARY);

            for (int i = 0; i < LicensePublicKeys.length; i++) {
              PublicKey publicKey = publicKeys[i];
              if (publicKey != null && license.isOK(publicKey)) {
                final String sysLicenseId_ = sysLicenseId;

                // VALIDATION SUCCESSFUL

                final Instant keyRegistrationDate = Instant.parse(today);
                final boolean trial = Boolean.parseBoolean(license.get(decode("")).toString());
                final Date expirationDate = license.get(decode("")).getDate();

                // Trial licenses are checked against the current time, others against the fixed
                // registration instant. So a non-trial license whose expiration comes after that
                // instant is never treated as expired, whatever the current date.
                final Instant checkDate = trial ? Instant.now()
                    : keyRegistrationDate;
                final boolean expired = checkDate.isAfter(expirationDate.toInstant());

                // The null test uses the copy taken before this assignment, so the id is adopted
                // only once, from the first unexpired verified license.
                if (sysLicenseId_ == null && !expired) {
                  sysLicenseId = license.get(decode("")).getString();
                }

                // Activation needs both the product feature in the license and a license id equal
                // to sysLicenseId.
                if (license.getFeatures().containsKey(productName)) {
                  String licenseId = license.get(decode("")).getString();
                  if (licenseId.equals(sysLicenseId)) {

                    if (log != null) {
                      log.log(Level.FINE,
                          String.format(decode(""), productName, file_.getAbsolutePath()));
                    }
                    // An expired match only logs; control reaches the break below and moves on to
                    // the next file.
                    if (expired) {
                      final Level level = trial ? Level.INFO : Level.INFO;
                      
                      if (log != null) {
                        if (log.isLoggable(level)) {
                          log.log(level, String.format(trial
                                  ? decode("")
                                  : decode(""),
                                                        productName, expirationDate));
                        } else {
                          // If the logger would drop this level, the message is printed to
                          // standard output instead.
                          System.out.println(String.format(trial
                              ? decode("")
                              : decode(""),
                          productName, expirationDate));
                        }
                      }
                    } else {
                      final Level level = trial ? Level.INFO : Level.INFO;

                      if (log != null) {
                        if (log.isLoggable(level)) {
                          log.log(level, String.format(
                            decode(""),
                              productName, license.get(decode("")).getString(), sysLicenseId,
                                      trial ? decode("")
                                            : decode(""), expirationDate));
                        } else {
                          System.out.println(String.format(
                          decode(""),
                            productName, license.get(decode("")).getString(), sysLicenseId,
                                    trial ? decode("")
                                          : decode(""), expirationDate));
                        }
                      }
                      // Activates feature
                      licenseValid = true;
                      throw new TranslationItemServiceImplu20b31();
                    }
                  }
                }
                // Once a key verifies the license, the next file is checked
                break;
              }
            }
          } catch (TranslationItemServiceImplu20b31 ex) {
            // Rethrown so that the generic catch below, which only logs and moves to the next
            // file, does not swallow the exit signal.
            throw ex;
          } catch (Exception ex) {
            final String reason = ex.getMessage() != null ? ex.getClass().getSimpleName() + " " + ex.getMessage()
                : ex.getClass().getSimpleName();
            if (log != null) {
              log.log(Level.INFO, reason);
            }
          }
        }
        // Reached only when no file activated the license; it logs the directory searched and then
        // ends the check.
        if (log != null) {
          log.log(Level.INFO, String.format(
            decode(""),
            productName, licenseDir));
        }
        throw new TranslationItemServiceImplu20b31();
      } catch (TranslationItemServiceImplu20b31 | RuntimeException stop) {
        // Ends the license check
      }
    }
    licensed = licenseValid;
  }
  

  /**
   * The language and key services are injected lazily, so calls reach them through proxies
   * resolved on first use.
   */
  public TranslationItemServiceImpl(@Lazy LanguageService langService,
                                    @Lazy I18nKeyService keyService, TranslationItemDao crudDao) {
    this.langService = langService;
    this.keyService = keyService;
    this.crudDao = crudDao;
  }

  /**
   * Cached per item key and locale language tag. The Optional.orElse arguments are evaluated
   * eagerly, so findNonRegionalLanguage and getDefaultLanguage are called even when the exact
   * language and region match.
   */
  @Cacheable(value = "aj-i18n-manager-translations", key = "{#p0, #p1?.toLanguageTag()}")
  public Optional<String> getTranslation(String itemKey, Locale locale) {
    String langRegion = locale.getCountry();
    String langKey = locale.getLanguage();
    LanguageDto lang = langService.findByLanguageKeyAndRegion(langKey, langRegion)
        .orElse(langService.findNonRegionalLanguage(langKey).orElse(langService.getDefaultLanguage()));

    // Only reached when there is no regional match, no base-language match and no default
    // language.
    if (lang == null) {
      return Optional.empty();
    }
    return findSingleByFilter(TranslationItemFilter.builder()
        .langId(lang.getId())
        .itemKey(itemKey)
        .comparison(StringComparison.EQUALS)
        .build())
        .map(t -> {
          // A blank stored translation becomes an empty Optional; for example, "  " yields empty,
          // the same as a missing row.
          String trans = t.getTranslation();
          return trans != null && !trans.isBlank() ? trans : null;
        });
  }

  @Override
  @Transactional
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void processAll(Collection<TranslationItemDto> items) {
    // The language comes from the first item only, and the existing-id lookup below uses it for
    // all items, so callers must pass items of a single language. An empty collection gives null,
    // skips the limit check and saves and deletes nothing.
    LanguageDto language = items.stream().findFirst().map(TranslationItemDto::getLanguage).orElse(null);
    if (!licensed) {
      // The count includes items that will later match existing rows and become updates, not
      // inserts.
      if (language != null && this.translationCountCheck(language.getId(), items)) {
        throw new FreeLimitReachedException("Free licence limit has already been reached");
      }
    }
    List<TranslationItemDto> saveTrans = new ArrayList<>();
    List<TranslationItemDto> deleteTrans = new ArrayList<>();

    // Make sure all the items that don't have IDs have a valid ID to insert or update rows in database
    // and not create duplicates.
    List<TranslationItemDto> missingIds = items.stream().filter(i -> i.getId() == null).toList();

    if (!missingIds.isEmpty()) {
      // Collectors.toMap throws IllegalStateException if two returned rows share an item key.
      // Copying an existing row's id onto an id-less item makes saveAll update that row rather
      // than insert a duplicate.
      Map<I18nKeyDto, Integer> existingIdsMap = crudDao.findByKeysAndLanguage(
          missingIds.stream().map(TranslationItemDto::getItemKey).toList(), language).stream()
          .collect(Collectors.toMap(TranslationItemDto::getItemKey, TranslationItemDto::getId));

      missingIds.forEach(dto -> {
        Integer foundId = existingIdsMap.get(dto.getItemKey());
        if (foundId != null) {
          dto.setId(foundId);
        }
      });
    }

    // Blank translations delete existing rows; a blank item that has no id matches nothing stored
    // and is dropped.
    items.forEach(item -> {
      if (item.getTranslation() != null && !item.getTranslation().isBlank()) {
        saveTrans.add(item);
      } else if (item.getId() != null) {
        deleteTrans.add(item);
      }
    });
    // Deletes run before saves in the same transaction.
    crudDao.deleteAll(deleteTrans);
    crudDao.saveAll(saveTrans);
  }

  @Transactional
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void process(TranslationItemDto item) {
    // Wrapped in a one-element set so the same id matching and limit rules apply to single items.
    processAll(Set.of(item));
  }

  @Override
  public Stream<TranslationDto> findByFilter(TranslationItemFilter filter) {
      validateFilter(filter);

      // The filter's language is expanded into its own, base-language and default ids, and all
      // three go to the DAO query along with the key, text, paging and sort criteria.
      LanguageHierarchy hierarchy = resolveHierarchy(filter.getLangId());

      return crudDao.find(
          hierarchy.mainId(),
          hierarchy.parentId(),
          hierarchy.defaultId(),
          filter.getItemKey(),
          filter.getTrans(),
          filter.getMissingTranslation(),
          filter.getComparison(),
          filter.getOffset(),
          filter.getLimit(),
          filter.getSortOrders()
      );
  }

  public Optional<TranslationDto> findSingleByFilter(TranslationItemFilter filter) {
    // Sets the limit on the caller's filter object itself, so that filter keeps a limit of 1
    // afterwards.
    filter.setLimit(1);
    return findByFilter(filter).findFirst();
  }

  public long countByFilter(TranslationItemFilter filter) {
      validateFilter(filter);

      // Only a translation-text filter or the missing-translation flag needs the language-aware
      // DAO count. Otherwise the count comes from the key service, filtered by item key when that
      // is non-blank.
      boolean needsComplexCount = (filter.getTrans() != null && !filter.getTrans().isBlank()) ||
              Boolean.TRUE.equals(filter.getMissingTranslation());

      if (needsComplexCount) {
          LanguageHierarchy hierarchy = resolveHierarchy(filter.getLangId());
          return crudDao.count(
              hierarchy.mainId(),
              hierarchy.parentId(),
              hierarchy.defaultId(),
              filter.getItemKey(),
              filter.getTrans(),
              filter.getMissingTranslation(),
              filter.getComparison()
          );
      } else {
          if (filter.getItemKey() != null && !filter.getItemKey().isBlank()) {
              return keyService.count(filter.getItemKey(), filter.getComparison());
          }
          return keyService.count(new QuerySpec());
      }
  }

  /**
   * Throws when the id is unknown. Example: regional "es-AR" with id 5, base "es" with id 3 and
   * default "en" with id 1 gives (5, 3, 1). A non-regional language is its own parent. A regional
   * language without a base entry gets parent -1. getLanguageRegion must not be null, because
   * isBlank is called on it.
   */
  private LanguageHierarchy resolveHierarchy(Integer langId) {
    LanguageDto mainLang = langService.findById(langId)
            .orElseThrow(() -> new RuntimeException("Language with id " + langId + " not found"));

    Integer defaultId = mainLang.isDefaultLanguage() ? mainLang.getId() : langService.getDefaultLanguage().getId();

    Integer parentId;
    if (!mainLang.getLanguageRegion().isBlank()) {
      parentId = langService.findNonRegionalLanguage(mainLang.getLanguageKey())
          .map(LanguageDto::getId).orElse(-1);
    } else {
      parentId = mainLang.getId();
    }

    return new LanguageHierarchy(mainLang.getId(), parentId, defaultId);
  }

  @Override
  public List<TranslationItemDto> findByItemKeysAndLanguage(Collection<String> keyItems, Integer langId) {
    return crudDao.findByKeyItemsAndLanguage(keyItems, langId);
  }

  @Override
  @Transactional
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void deleteByItemKey(I18nKeyDto key) {
    crudDao.deleteByItemKey(key);
  }

  @Override
  @Transactional
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void deleteByItemKeys(Collection<I18nKeyDto> keys) {
    crudDao.deleteByItemKeys(keys);
  }

  @Override
  @Transactional
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void deleteByLanguage(Integer langId) {
    crudDao.deleteByLanguage(langId);
  }

  private void validateFilter(TranslationItemFilter filter) {
    // Every query path needs a language id, because resolveHierarchy looks it up.
    if (filter.getLangId() == null) {
      throw new RuntimeException("You can't create a translation filter without a language id.");
    }
    // A string criterion without a comparison mode is rejected, because the DAO query needs to
    // know how to match it.
    if (  (filter.getItemKey() != null || filter.getTrans() != null) &&
        filter.getComparison() == null) {
      throw new RuntimeException("Translation filter contains string filters but comparison attribute is null. You must specify the comparison type.");
    }
  }

  @Transactional(rollbackOn = {Exception.class, ValidationException.class})
  @CacheEvict(value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"}, allEntries = true)
  public Integer saveKeyAndTranslation(TranslationItemDto entity) {
    // Keys with the reserved prefix skip the limit. Otherwise, while unlicensed, a language that
    // already has 100 counted items refuses further saves.
    if (!entity.getItemKey().getKey().startsWith("norlelix.")){
      if (!licensed) {
        boolean limitReached = getCurrentItemCount(entity.getLanguage().getId()) >= FREE_LICENCE_TRANSLATION_LIMIT;

        if (limitReached) {
          throw new FreeLimitReachedException("Free licence limit has already been reached");
        }
      }
    }
    I18nKeyDto key = entity.getItemKey();
    // The key is saved first and its returned id is set on it before the item is saved. The
    // rollback setting means a failing item save also undoes the key save. Both caches are evicted
    // because a key may be created here.
    Integer keyId = keyService.save(key);
    key.setId(keyId);
    entity.setItemKey(key);
    return CrudServiceMixin.super.save(entity);
  }

  @Override
  @Transactional(rollbackOn = {Exception.class, ValidationException.class})
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public Integer save(TranslationItemDto entity) {
    return CrudServiceMixin.super.save(entity);
  }

  @Override
  @Transactional(rollbackOn = {Exception.class, ValidationException.class})
  @CacheEvict(value = "aj-i18n-manager-translations", allEntries = true)
  public void update(TranslationItemDto entity) {
    CrudServiceMixin.super.update(entity);
  }

  /**
   * Per-language cap on items whose keys lack the reserved prefix while unlicensed.
   */
  static final int FREE_LICENCE_TRANSLATION_LIMIT = 100;

  public boolean translationCountCheck(Integer langId, Collection<TranslationItemDto> items) {
    long currentItemCount = getCurrentItemCount(langId);
    // Items with reserved-prefix keys are not counted. Example: 98 stored plus 3 counted items
    // gives 101 > 100, so the check returns true. If every item has a reserved key, the check is
    // always false.
    long newItemsCount = items.stream()
            .filter(i -> !i.getItemKey().getKey().startsWith("norlelix."))
            .count();
    // If it goes past the limit and we're trying to insert at least one item, then it's forbidden.
    return currentItemCount + newItemsCount > FREE_LICENCE_TRANSLATION_LIMIT && newItemsCount > 0;
  }

  public long getCurrentItemCount(Integer langId) {
    // Counts this language's stored items whose key does not match the reserved-prefix LIKE
    // pattern, the same rule used for new items.
    QuerySpec qs = new QuerySpec();
    qs.addConstraint(ConstraintBuilder.of("language.id").equal(langId));
    qs.addConstraint(ConstraintBuilder.of("itemKey.itemKey").like("norlelix.%").not());
    return crudDao.count(qs);
  }

  @Override
  public TranslationItemDao getCrudDao() {
    return crudDao;
  }

  private static String decode(String encoded) {
    // After Base64 decoding, each byte is XORed with the already-transformed byte before it. For
    // example, bytes 1, 2, 4 become 1, 3, 7.
    byte[] bytes = Base64.getDecoder().decode(encoded);
    for (int i = 1; i < bytes.length; i++) {
        bytes[i] = (byte) (bytes[i] ^ bytes[i - 1]);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Ids of the requested language, its base language and the default language, passed in that
   * order to the DAO find and count methods.
   */
  private record LanguageHierarchy(Integer mainId, Integer parentId, Integer defaultId) {
  }
}
