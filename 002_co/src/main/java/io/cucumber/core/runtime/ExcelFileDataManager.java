package io.cucumber.core.runtime;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelFileDataManager extends FileDataManager {
    private Workbook workbook;
    private Sheet sheet;

    /**
     * If no sheet has this name, sheet is null and parsing throws NullPointerException.
     */
    public ExcelFileDataManager(String filePath, String sheetName) throws IOException {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            workbook = new XSSFWorkbook(fis);
        }
        sheet = workbook.getSheet(sheetName);
    }

    @Override
    public Map<String, List<String>> parseFile() {
        Map<String, List<String>> dataMap = new LinkedHashMap<>();
        String[] headers = null;
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            String[] values = convertLineToStringArray(i);
            // The first row holds the column headers
            if (headers == null) {
                headers = values;
                for (String header : headers) {
                    dataMap.put(header.trim(), new ArrayList<>());
                }
            } else {
                // Values are matched to headers by position. Cells beyond the header row are
                // skipped, and shorter rows make the lists differ in length.
                for (int j = 0; j < Math.min(values.length, headers.length); j++) {
                    String header = headers[j].trim();
                    dataMap.get(header).add(values[j].trim());
                }
            }
        }
        return dataMap;
    }

    @Override
	public String[] convertLineToStringArray(int index) {
		Row row = sheet.getRow(index);
		// An empty row between data rows is not stored at all; it gives an empty array.
		if (row == null) {
			return new String[0];
		}
		// This is one past the last cell index, or -1 for a row with no cells, which gives an
		// empty array.
		int lastCellNum = row.getLastCellNum();
		List<String> values = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		for (int i = 0; i < lastCellNum; i++) {
			Cell cell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			String cellValue = formatter.formatCellValue(cell);
			values.add(cellValue);
		}
		return values.toArray(new String[0]);
	}
}
