ALTER TABLE t_video_download ADD COLUMN md5 TEXT;
CREATE INDEX idx_video_download_key ON t_video_download (key);