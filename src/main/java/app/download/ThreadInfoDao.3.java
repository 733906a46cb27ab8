package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadInfoDao extends BaseDao<ThreadInfo> {
	public final String tableName;

	/**
	 * Runs every upgrade step whose threshold is above oldVersion, in ascending order, so a
	 * database several versions behind gets each step once in sequence. newVersion is never read.
	 * Example: oldVersion 47 runs the blocks for < 48 through < 61 and skips everything before
	 * them.
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			// Column additions go through execAlter, while the table creations around it call
			// execSQL directly, so a failing CREATE or DROP here is not caught in this method.
			execAlter(db, "ALTER TABLE downloads ADD COLUMN original_name text");

			// Dropping first means the three host tables start out empty, and migrateHostTables
			// below runs against these fresh tables.
			db.execSQL("DROP TABLE IF EXISTS host_whitelist");
			db.execSQL("create table host_whitelist("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");

			db.execSQL("DROP TABLE IF EXISTS protected_content_consent");
			db.execSQL("create table protected_content_consent("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");

			db.execSQL("DROP TABLE IF EXISTS host_sources");
			db.execSQL("create table host_sources("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");
			migrateHostTables(db);
		}
		if (oldVersion < 4) {
			// Added before the update below so that update has a column to write to.
			execAlter(db, "ALTER TABLE downloads ADD COLUMN old_parts_type integer default 0");
			execAlter(db, "ALTER TABLE threads ADD COLUMN split_file_type integer default 0");
			try {
				// Rows already present when upgrading are marked with 1, while rows inserted later
				// get the column default of 0. Any failure is swallowed, so the rest of the
				// upgrade keeps going.
				db.execSQL("update downloads set old_parts_type = 1");
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 5) {
			execAlter(db, "ALTER TABLE downloads ADD COLUMN old_m3u8_type integer default 0");
			execAlter(db, "ALTER TABLE downloads ADD COLUMN has_no_audio integer default 0");
			try {
				// Same split as old_parts_type: existing downloads get 1 and new ones default to
				// 0.
				db.execSQL("update downloads set old_m3u8_type = 1");
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 6) {
			execAlter(db, "ALTER TABLE downloads ADD COLUMN advance_download_method integer default 1");
		}
		if (oldVersion < 7) {
			execAlter(db, "ALTER TABLE downloads ADD COLUMN link_type integer default 0");
			execAlter(db, "ALTER TABLE credentials ADD COLUMN use_for_subdomain integer default 0");

			execAlter(db, "ALTER TABLE downloads ADD COLUMN special_type integer default 0");
			execAlter(db, "ALTER TABLE threads ADD COLUMN uri_resoluted text");
			execAlter(db, "ALTER TABLE downloads ADD COLUMN new_torrent integer default 1");
		}
		if (oldVersion < 8) {
			execAlter(db, "ALTER TABLE downloads ADD COLUMN conversion_needed integer default 0");
			execAlter(db, "ALTER TABLE downloads ADD COLUMN runtime double default 0");
			execAlter(db, "ALTER TABLE downloads ADD COLUMN use_uuid4_parts integer default 1");
			try {
                // host_sources.host is unique, so a second insert of the same URL fails, and that
                // failure is swallowed here.
                db.execSQL("insert into host_sources(host) values(?)", new Object[]{"https://hostsfile.org/Downloads/hosts.txt"});
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 9) {
			execAlter(db, "ALTER TABLE threads ADD COLUMN has_byte_range integer default 0");
			execAlter(db, "ALTER TABLE downloads ADD COLUMN content_encoding text");
			execAlter(db, "ALTER TABLE threads ADD COLUMN content_encoding text");
			try {
                db.execSQL("insert into host_sources(host) values(?)", new Object[]{"https://raw.githubusercontent.com/EnergizedProtection/block/master/unified/formats/domains.txt"});
			} catch (Throwable e) {
			}
		}
		// Deletes the source inserted in the < 9 block. A database coming from below 9 therefore
		// gets the row added and then removed within the same run.
		if (oldVersion < 40) {
			try {
                db.execSQL("delete from host_sources where host = ?", new Object[]{"https://raw.githubusercontent.com/EnergizedProtection/block/master/unified/formats/domains.txt"});
            } catch (Throwable e) {
            }
        }
        if (oldVersion < 41) {
			execAlter(db, "ALTER TABLE downloads ADD COLUMN move_file integer default 0");
		}
        if (oldVersion < 42) {
			// The table is dropped and recreated, so any rows it held before this step are gone.
			db.execSQL("DROP TABLE IF EXISTS domain_disable_context_menu");
			db.execSQL("create table domain_disable_context_menu("
					+ "_id integer primary key autoincrement, domain text unique not null)");

			execAlter(db, "ALTER TABLE downloads ADD COLUMN active_time long default 0");
		}
        if (oldVersion < 43) {
        	try {
                db.execSQL("delete from host_sources where host = ?", new Object[]{"https://hosts-file.net/ad_servers.txt"});
	        } catch (Throwable e) {
	        }
        }
        if (oldVersion < 44) {
        	// browser_tab_urls is recreated here with d_mode and order_id already in place. The
        	// later ALTERs that add those same columns (< 47, < 58) then only take effect on
        	// databases that skip this block, and execAlter is the path those duplicate additions
        	// go through.
        	db.execSQL("DROP TABLE IF EXISTS browser_tab_urls");
            db.execSQL("create table browser_tab_urls("
                    + "tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
            
            db.execSQL("DROP TABLE IF EXISTS banner_details");
            // This create already includes the columns that the < 45 and < 56 ALTERs add again, so
            // those ALTERs only matter for tables that were created without them.
            db.execSQL("create table banner_details("
            		+ "id integer primary key, shown_counter long default 0, icon text, title text, action_text text, bg_color text, "
            		+ "a_bg_color text, t_text_color text, a_text_color text, ref_interval integer, disable integer default 0, url text, "
            		+ "package_name text, tracking text, ignore_installed integer default 0, countries text, o_package_name text, "
            		+ "deep_link text, strict_country integer default 0, version integer default 0, is_ad integer default 0)");
        }

        if (oldVersion < 45) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN audio_uri text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_m3u8 integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_m3u8_encrypted integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_split_type integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN part_count integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN m3u8_percent_completeion integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN thread_percents text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN version integer default 0");

            // Repeats columns that the < 44 create already defines. It only adds something for a
            // banner_details table that existed without them.
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN o_package_name text");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN deep_link text");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN strict_country integer default 0");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN version integer default 0");

            db.execSQL("DROP TABLE IF EXISTS domain_part_limit");
            db.execSQL("create table domain_part_limit("
                    + "_id integer primary key autoincrement, domain text not null unique, part_limit integer default 0, use_for_subdomain integer default 0)");
        }

        if (oldVersion < 46) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required integer default 0");
        }

        if (oldVersion < 47) {
            execAlter(db, "ALTER TABLE browser_tab_urls ADD COLUMN d_mode integer default 0");

            execAlter(db, "ALTER TABLE downloads ADD COLUMN identifier text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_audio integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_video integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN additional_headers text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN m3u8_key_req integer default 0");

            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8_thread_type integer default 0");

            db.execSQL("DROP TABLE IF EXISTS site_settings");
            // Includes four_bit_store1 from the start. The < 61 ALTER only adds that column for
            // tables created without it.
            db.execSQL("create table site_settings(_id integer primary key autoincrement, domain text not null unique, features long default 0, "
                    + "one_bit_store long default 0, four_bit_store long default 0, four_bit_store1 long default 0, useragent text, additional_extensions text, "
                    + "additional_contenttypes text)");
        }

        if (oldVersion < 48) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN initial_url text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN secure_uri integer default 0");

            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8_raw_url text");
        }

        if (oldVersion < 49) {
            db.execSQL("DROP TABLE IF EXISTS browser_shortcut_menu_strip");
            db.execSQL("create table browser_shortcut_menu_strip(_id integer primary key autoincrement, action_id integer, label text, data text, "
                    + "apply_icon_color integer default 0)");
        }

        if (oldVersion < 50) {
            db.execSQL("DROP TABLE IF EXISTS browser_download_button_injection");
            db.execSQL("create table browser_download_button_injection(script_id integer, url text, domain text, match_condition text, "
                    + "disable_def_av_capture integer default 1, script text)");
        }

        if (oldVersion < 51) {
            db.execSQL("DROP TABLE IF EXISTS adblocker_filter_source_details");
            db.execSQL("create table adblocker_filter_source_details("
                    + "uuid text primary key, enabled integer, name text, source_type integer, source_url text, "
                    + "source_size long default 0, source_last_modified long default 0, local_path text, "
                    + "local_size long default 0, local_last_updated long default 0, total_filter_count integer default 0, "
                    + "last_status_text text, order_id integer)");

            // Must run after the table is recreated just above, because the source rows it works
            // with go into this fresh, empty table.
            updateAdblockerSources(db);
        }

        if (oldVersion < 52) {
            execAlter(db, "ALTER TABLE browser_shortcut_menu_strip ADD COLUMN apply_icon_color integer default 0");
        }
        if (oldVersion < 53) {
            migrateTables(db, 18, false);
        }
        if (oldVersion < 54) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN additional_fields text");
        }
        if (oldVersion < 56) {
            try {
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in('UUID10', 'UUID20', 'UUID21', 'UUID22', 'UUID23', 'UUID24', 'UUID25')");
                // Removing the last-run key presumably makes the automatic filter download run
                // again so the newly enabled sources get fetched. The same reset follows every
                // step that enables or adds sources.
                DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN is_ad integer default 0");
        }
        if (oldVersion < 57) {
            execAlter(db, "ALTER TABLE saved_pages ADD COLUMN uuid text");
        }
        if (oldVersion < 58) {
            execAlter(db, "ALTER TABLE browser_tab_urls ADD COLUMN order_id integer");
            try {
                // Seeds the new order column from tab_id, so the existing tab order stays the
                // same.
                db.execSQL("update browser_tab_urls set order_id = tab_id");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (oldVersion < 59) {
            db.execSQL("DROP TABLE IF EXISTS incognito_browser_tab_urls");
            db.execSQL("create table incognito_browser_tab_urls(tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
        }
        if (oldVersion < 60) {
            try {
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in('UUID13', 'UUID15', 'UUID16', 'UUID17')");
                DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (oldVersion < 61)  {
            execAlter(db, "ALTER TABLE site_settings ADD COLUMN four_bit_store1 long default 0");

            try {
                // Tracks the order_id values handed out. New rows take incrementAndGet(), so they
                // follow whatever queryFilterSources leaves in this counter.
                AtomicInteger sourceOrderId = new AtomicInteger(0);
                boolean exist26 = false;
                boolean exist27 = false;
                for (DownloadRecord2 sourceItem : queryFilterSources(db, false, sourceOrderId)) {
                    // The source is matched by its uuid or by its URL host. This keeps a source
                    // the user added by hand from being inserted a second time under a new uuid.
                    String host = DownloadUtils.substringBefore(DownloadUtils.getHost(sourceItem.getUrl()), "/");
                    if ("UUID26".equalsIgnoreCase(sourceItem.getUuid()) || "abp.oisd.nl".equalsIgnoreCase(host)) {
                        exist26 = true;
                        continue;
                    }
                    // The comparison value includes a path, while the host is cut at the first
                    // "/". Whether this branch can match by URL therefore depends on what getHost
                    // returns.
                    if ("UUID27".equalsIgnoreCase(sourceItem.getUuid()) || ("raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt".equalsIgnoreCase(host))) {
                        exist27 = true;
                        continue;
                    }
                }
                if (!exist26) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[] {"UUID26", 1, "OISD Abp Full", FilterSourceType.WEB.getValue(), "https://abp.oisd.nl", DownloadUtils.getLocalPath(DownloadUtils.getContext()).getPath("UUID26"), sourceOrderId.incrementAndGet()});
                    } catch (Throwable t) {
                    }
                }

                if (!exist27) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[] {"UUID27", 1, "FFAdblock (Anti-Adblock Killer)", FilterSourceType.WEB.getValue(), "https://raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt", DownloadUtils.getLocalPath(DownloadUtils.getContext()).getPath("UUID27"), sourceOrderId.incrementAndGet()});
                    } catch (Throwable t) {
                    }
                }

                // The last-run key is reset only when at least one source was actually attempted.
                // If both already existed, the download schedule is left unchanged.
                if (!exist26 || !exist27) {
                    try {
                        DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }

	}
    
    public void clearIncognitoTabs() {
    	
    	try {
    		
    		// Passing a null where clause deletes every row. Any error is ignored, so callers
    		// cannot tell whether the clear actually succeeded.
    		getDatabase().delete("incognito_browser_tab_urls", null, null);
    	} catch (Throwable t) {
    	}
    	
    	
    }

    // Inserts new banners and updates existing ones; shown_counter is only overwritten when updateCounter is set.
    public void upsertBanners(List<BannerDetail> banners, boolean updateCounter) {
    	
    	if(banners == null) {
    		return ;
    	}
    	
    	if(banners.size() == 0) {
    		return ;
    	}

		SQLiteDatabase writableDatabase = null;
		boolean toEndTransaction = false;
    	try {

			writableDatabase = getDatabase();
			// Opens its own transaction only when none is active, so it can join a transaction the
			// caller already owns. toEndTransaction records who has to end it.
			if (!writableDatabase.inTransaction()) {
				writableDatabase.beginTransaction();
				toEndTransaction = true;
			}
			
			for (BannerDetail banner : banners) {
    	
				boolean exists = false;
				Cursor c = null;
				try {
    			
					c = writableDatabase.rawQuery("select id from banner_details where id = ? limit 1", 
					new String[]{String.valueOf(banner.getId())});
    			
					// If this lookup throws, exists stays false and the code falls through to the
					// insert. For an existing id that insert hits the primary key, and the outer
					// catch then ends the whole batch.
					exists = c.getCount() > 0;
				
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					closeQuietly(c);
				}
    		
				if(exists) {
					// Keeps the locally counted shown_counter unless the caller explicitly asks to
					// overwrite it.
					if(updateCounter) {
						
						
						writableDatabase.execSQL("update banner_details set shown_counter = ?, icon = ?, title = ?, action_text = ?, bg_color = ?, "
		   						+ "a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, "
		   						+ "package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, "
		   						+ "deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?", new Object[] {
		   										banner.getShownCounter(), banner.getIcon(),
		   										banner.getTitle(), banner.getActionText(), banner.getBgColor(), banner.getABgColor(),
		   										banner.getTTextColor(), banner.getATextColor(), banner.getRefInterval(), 
		   										banner.isDisable() ? 1 : 0,  banner.getUrl() ,
		   										banner.getPackageName() ,  banner.getTracking() ,
		   										banner.isIgnoreInstalled() ? 1 : 0, 
		   										banner.getCountries(), banner.getOPackageName(), banner.getDeepLink(), 
		   										banner.isStrictCountry() ? 1 : 0, 
		   										banner.getVersion(), banner.isAd() ? 1 : 0, banner.getId()
		   						});
						
					} else {
					
						writableDatabase.execSQL("update banner_details set icon = ?, title = ?, action_text = ?, bg_color = ?, "
								+ "a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, "
								+ "package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, "
								+ "deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?", 
								new Object[] {
									banner.getIcon(),
	   								banner.getTitle(), banner.getActionText(), banner.getBgColor(), banner.getABgColor(),
	   								banner.getTTextColor(), banner.getATextColor(), banner.getRefInterval(), 
	   								banner.isDisable() ? 1 : 0,  banner.getUrl() ,
	   								banner.getPackageName() ,  banner.getTracking() ,
	   								banner.isIgnoreInstalled() ? 1 : 0, 
	   								banner.getCountries(), banner.getOPackageName(), banner.getDeepLink(), 
	   								banner.isStrictCountry() ? 1 : 0, 
	   								banner.getVersion(), banner.isAd() ? 1 : 0, banner.getId()
	   							});
					}
				} else {
					
					// New banners always take the counter from the incoming object.
					writableDatabase.execSQL("insert into banner_details(id, shown_counter, icon, title, action_text, bg_color, a_bg_color, "
   						+ "t_text_color, a_text_color, ref_interval, disable, url, package_name, tracking, ignore_installed, "
   						+ "countries, o_package_name, deep_link, strict_country, version, is_ad) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
   						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
   			
   							banner.getId(), banner.getShownCounter(), banner.getIcon(), 
   							banner.getTitle(), banner.getActionText(), banner.getBgColor(), 
   							banner.getABgColor(), banner.getTTextColor(), banner.getATextColor(), 
   							banner.getRefInterval(), banner.isDisable() ? 1 : 0, banner.getUrl(), 
   							banner.getPackageName(), banner.getTracking(), 
   							banner.isIgnoreInstalled() ? 1 : 0,
   							banner.getCountries(), banner.getOPackageName(), banner.getDeepLink(), 
   							banner.isStrictCountry() ? 1 : 0, 
   							banner.getVersion(), banner.isAd() ? 1 : 0
   						});
				}
    		
			}    
    	
			// This point is reached only if every banner succeeded. After any throw,
			// endTransaction rolls back the whole batch when this method owns the transaction.
			if(toEndTransaction) {
				writableDatabase.setTransactionSuccessful();
			}
    	
    	} catch (Throwable t) {
    		
    		t.printStackTrace();
    	}
    	finally {
    		
			// An outer transaction the caller owns is never ended here. Errors from this method
			// are still printed and swallowed, so the caller's transaction can commit whatever
			// partial writes were made.
			if(writableDatabase != null && toEndTransaction) {
				
				try {
					writableDatabase.endTransaction();
				} catch (Throwable t) {
				}
			}
    	}
    	
    }

}
