-- Tables of the service's database: the menu that SyncMenu rewrites, and the example sync table
-- of sync.properties with its cache table.
CREATE TABLE IF NOT EXISTS `category` (
	`category_id` INT NOT NULL PRIMARY KEY,
	`category_name` VARCHAR(255) NOT NULL,
	`order` INT NOT NULL,
	`status` INT NOT NULL,
	`category_value` INT NOT NULL
);

CREATE TABLE IF NOT EXISTS `item` (
	`item_id` INT NOT NULL PRIMARY KEY,
	`item_name` VARCHAR(255) NOT NULL,
	`item_code` VARCHAR(255) NOT NULL,
	`price` DECIMAL(12,2) NOT NULL,
	`category_id` INT NOT NULL,
	`img_path` VARCHAR(255) NOT NULL,
	`img_crc` VARCHAR(255) NOT NULL,
	`description` TEXT NOT NULL,
	`inventory` INT NOT NULL,
	`status` INT NOT NULL,
	`barcode` VARCHAR(255) NOT NULL,
	`modified_by` VARCHAR(255) NOT NULL,
	`modified_date_time` VARCHAR(255) NOT NULL,
	`order` INT NOT NULL,
	`promotion_id` INT NOT NULL,
	`cate_mask` INT NOT NULL
);

CREATE TABLE IF NOT EXISTS `orders` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`item_id` INT NOT NULL,
	`quantity` INT NOT NULL,
	`total` DECIMAL(12,2) NOT NULL
);

-- Each row holds one SQL statement for the remote; update_type 2 marks the rows of a sync round.
CREATE TABLE IF NOT EXISTS `orders_cache` (
	`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`exec_sql` TEXT NOT NULL,
	`update_type` INT NOT NULL DEFAULT 0
);
