/*
 * Shared base for the proof-application operation plugins. It loads every hrom_proofapply field,
 * turns attachment-panel rows into batch-download files and directories, writes access and
 * delivery log rows for the current user's employee, and packs attachments into a zip.
 * createBatchDownloadUrl drives the zip path: customBatchDownload writes the archive to a
 * temporary file, that file is stored in the temp-file cache, and the cache URL is returned. The
 * decoded paths built from attachment rows are the values customBatchDownload later passes to the
 * attachment file service.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

public abstract class ProofApplyBaseOp extends AbstractOperationServicePlugIn implements ProofApplyConstants {

	private static final Log LOG = LogFactory.getLog(ProofApplyBaseOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrom_proofapply");
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		// Every field of hrom_proofapply is requested, so subclasses and these helpers can read
		// any property of the loaded bills without declaring it.
		args.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
	}

	/**
	 * 创建文件对象
	 *
	 * @param attachmentDatas    附件数据
	 * @return 批量文件下载请求对象
	 * @throws UnsupportedEncodingException 不支持的编码异常
	 */
	protected List<BatchDownloadRequest.File> createFilesByAttPanel(List<Map<String, Object>> attachmentDatas)
			throws UnsupportedEncodingException {
		List<BatchDownloadRequest.File> files = new ArrayList<>(attachmentDatas.size());

		for (Map<String, Object> map : attachmentDatas) {
			String name = (String) map.get("name");
			String atturl = String.valueOf(map.get("url"));
			// Rows whose url points at the temp-file download path are skipped, so the result can
			// be shorter than the input.
			if (atturl.contains("/tempfile/download.do?configKey")) {
				continue;
			}
			// Only the part after path= is URL-decoded. For example,
			// "download.do?path=%2Fa%2Fb.pdf" becomes "/a/b.pdf".
			atturl = java.net.URLDecoder.decode(getAttRelativeUrl(atturl), "UTF-8");
			BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, atturl);
			files.add(aFile);
		}
		return files;
	}

	/**
	 * 创建文件夹对象
	 * @param billno
	 * @param attachmentDatas
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	protected BatchDownloadRequest.Dir createDirAndFileByAttPanel(String billno, List<Map<String, Object>> attachmentDatas)
			throws UnsupportedEncodingException {
		// Uses the same filtering and decoding as createFilesByAttPanel, but wraps the files in a
		// directory named after billno, which becomes the folder prefix of each zip entry.
		BatchDownloadRequest.Dir attpanelDir = new BatchDownloadRequest.Dir(billno);
		ArrayList<BatchDownloadRequest.File> attpanelFile = new ArrayList<>(attachmentDatas.size());

		for (Map<String, Object> map : attachmentDatas) {
			String name = (String) map.get("name");
			String atturl = String.valueOf(map.get("url"));
			if (atturl.contains("/tempfile/download.do?configKey")) {
				continue;
			}
			atturl = java.net.URLDecoder.decode(getAttRelativeUrl(atturl), "UTF-8");
			BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, atturl);
			attpanelFile.add(aFile);
		}
		BatchDownloadRequest.File[] files = attpanelFile.toArray(new BatchDownloadRequest.File[attpanelFile.size()]);
		attpanelDir.setFiles(files);
		return attpanelDir;
	}

	/**
	 * 获取文件相对路径
	 *
	 * @param versionUrl    全路径
	 * @return 格式化后的附件路径
	 */
	protected static String getAttRelativeUrl(String versionUrl) {
		// Without path= the input is returned as is. With it, only the text between the first
		// path= and any second one is kept, so "x?path=/a/b" gives "/a/b".
		if (versionUrl.contains("path=")) {
			String[] split = versionUrl.split("path=");
			versionUrl = split[1];
		}
		return versionUrl;
	}

	/**
	 * 文件下载的时候记录日志
	 *
	 * @param proofApplyIds   证明申请id;
	 * @param type   操作类型.
	 */
	protected void fileDownloadPrintRecord(Object[] proofApplyIds, String type) {
		// The LinkedHashSet drops duplicate ids and keeps first-seen order. For example, {"7", 7L,
		// null, "x"} yields the single id 7: null is skipped and "x" is logged as non-numeric.
		Set<Long> uniqueInstanceIdSet = new LinkedHashSet<>(10);
		for (Object id : proofApplyIds) {
			if (id != null) {
				try {
					Long instanceId = Long.valueOf(id.toString());
					uniqueInstanceIdSet.add(instanceId);
				} catch (NumberFormatException e) {
					LOG.warn("fileDownloadPrintRecord: skipped non-numeric id={}", id);
				}
			}
		}

		Object[] uniqueInstanceId = uniqueInstanceIdSet.toArray();
		List<Map<String, Object>> data = new ArrayList<>(10);
		long userId = UserServiceHelper.getCurrentUserId();
		DynamicObject currentEmployee = ProofApplyDBServiceHelper.getCurrentEmployee(userId);
		// When the current user has no linked employee, no log row is written and the message is
		// put on the operation result instead.
		if (StringUtils.isBlank(currentEmployee)) {
			String errorMsg = ResManager.loadKDString("当前用户没有关联HR员工", "proofApplyOpPlugin_2",
					"hros-hrom-opplugin", new Object[0]);
			LOG.info(errorMsg);
			operationResult.setMessage(errorMsg);
		} else {
			for (int i = 0; i < uniqueInstanceId.length; i++) {
				Map<String, Object> record = new HashMap<>(10);
				record.put("operatedtime", new Date());
				record.put("operatortype", type);
				record.put("proofapplyid", uniqueInstanceId[i]);
				// One row per unique id, carrying the employee object as employeename, goes into
				// hrom_certaccesslogs in a single batch insert.
				record.put("employeename", currentEmployee);
				data.add(record);
			}
			if(!data.isEmpty()){
				ProofApplyDBServiceHelper.insertBatch("hrom_certaccesslogs", data);
			}
		}
	}

	/**
	 * Writes one hrom_certdeliverylogs row per map entry, pairing the application id key with the
	 * receiving email value. Unlike fileDownloadPrintRecord, a missing employee is only logged and
	 * the operation result is left untouched.
	 */
	protected void createSendRecord(Map<String, Object> idAndEmail) {
		List<Map<String, Object>> data = new ArrayList<>(10);
		long userId = UserServiceHelper.getCurrentUserId();
		DynamicObject currentEmployee = ProofApplyDBServiceHelper.getCurrentEmployee(userId);
		if (StringUtils.isBlank(currentEmployee)) {
			LOG.info(ResManager.loadKDString("当前用户没有关联HR员工", "proofApplyOpPlugin_2",
					"hros-hrom-opplugin", new Object[0]));
		} else {
			idAndEmail.forEach((id, email) -> {
				Map<String, Object> record = new HashMap<>();
				record.put("sendtime", new Date());
				record.put("proofapplyid", id);
				record.put("employeename", currentEmployee);
				record.put("receiveemail", email);
				data.add(record);
			});
		}
		if(!data.isEmpty()){
			ProofApplyDBServiceHelper.insertBatch("hrom_certdeliverylogs", data);
		}
	}

	/**
	 * 读取附件内容
	 * @param path 附件路径
	 * @return byte[]
	 * @throws IOException IO Exception
	 */
	protected byte[] readAttachmentBytes(String path) throws IOException {
		// Reads the whole attachment into memory in 8 KB chunks, and try-with-resources closes
		// both streams even when reading fails.
		try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				return outputStream.toByteArray();
			}
		}
	}

	/**
	 * Returns an empty string when any IOException occurs, so callers must check for that before
	 * using the URL.
	 */
	protected String createBatchDownloadUrl(BatchDownloadRequest bdr) {
		String url = "";
		OutputStream fout = null;
		InputStream fin = null;
		File temp = null;
		try {
			String filename = "BatchDownloadAttachment" + System.currentTimeMillis()
					+ UUID.randomUUID().toString().replaceAll("-", "");
			temp = File.createTempFile(filename, ".zip");
			fout = Files.newOutputStream(temp.toPath());
			// 自定义的批量下载方法，将附件打包为zip写入临时文件
			this.customBatchDownload(bdr, fout);
			fin = Files.newInputStream(temp.toPath());
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(bdr.getFileName(), fin, 120);
		} catch (IOException exception) {
			LOG.error("IO exception occurred while processing attachment file", exception);
		} finally {
			// Cleanup runs after both success and failure: the streams are closed again and the
			// temporary file is deleted.
			closeQuietly(fout);
			closeQuietly(fin);
			deleteQuietly(temp);
		}
		return url;
	}



	/**
	 * Entries are named dir/file, or just the file name when the directory name is null or empty.
	 * File contents are copied in 8 KB chunks.
	 */
	protected void customBatchDownload(BatchDownloadRequest bdr, OutputStream outputStream) throws IOException {
		try {
			// 使用ZipOutputStream创建zip包
			try (ZipOutputStream zipOut = new ZipOutputStream(outputStream)) {
				BatchDownloadRequest.Dir[] dirs = bdr.getDirs();

				// 遍历每个目录和文件
				for (BatchDownloadRequest.Dir dir : dirs) {
					BatchDownloadRequest.File[] files = dir.getFiles();
					if (files != null) {
						for (BatchDownloadRequest.File file : files) {

							String fileUrl = file.getUrl();
							String dirName = dir.getName();

							// 处理文件路径：如果有子目录，拼接目录和文件名
							String fileName = (dirName != null && !dirName.isEmpty()) ?
									dirName + "/" + file.getName() : file.getName();

							// 创建ZIP条目
							ZipEntry entry = new ZipEntry(fileName);
							zipOut.putNextEntry(entry);

							// A failed read is only logged. Because closeEntry runs in finally, it
							// leaves an empty or partial entry, and the remaining files are still
							// written.
							try {
								// 使用附件文件服务获取输入流并写入ZIP
								try (InputStream fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
									byte[] buffer = new byte[8192];
									int bytesRead;
									while ((bytesRead = fileInputStream.read(buffer)) != -1) {
										zipOut.write(buffer, 0, bytesRead);
									}
								}
							} catch (Exception exception) {
								LOG.error("Download file failed, fileUrl={}", fileUrl, exception);
							} finally {
								// 关闭条目
								zipOut.closeEntry();
							}
						}
					}
				}
			}
		} catch (IOException exception) {
			// An IOException from creating an entry or closing the archive ends the archive and is
			// thrown on, so createBatchDownloadUrl stores nothing and returns an empty URL.
			LOG.error("IO error occurred during batch download process", exception);
			throw exception;
		}
	}



	protected void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException exception) {
			}
		}

	}

	protected void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException exception) {
				LOG.error("IO exception occurred while closing input stream", exception);
			}
		}
	}

	protected void deleteQuietly(File file) {
		if (file != null) {
			try {
				Files.deleteIfExists(file.toPath());
			} catch (IOException exception) {
				LOG.error("Error occurred while deleting file", exception);
			}
		}
	}

}
