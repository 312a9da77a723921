package io.cucumber.core.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelFileDataManagerTest {

    @Test
    void parsesHeadersToColumnValues() throws IOException {
        Path file = Paths.get("target/test-data/users.xlsx");
        Files.createDirectories(file.getParent());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = workbook.createSheet("users");
            row(sheet, 0, " name ", "age", "city");
            row(sheet, 1, "Alice", 30, "Paris");
            Row bob = row(sheet, 2, "Bob", 41.5);
            bob.createCell(2);
            row(sheet, 4, "Carol", 25, "Rome", "extra");
            workbook.write(out);
        }

        Map<String, List<String>> data = new ExcelFileDataManager(file.toString(), "users").parseFile();

        assertEquals(List.of("name", "age", "city"), List.copyOf(data.keySet()));
        assertEquals(List.of("Alice", "Bob", "Carol"), data.get("name"));
        assertEquals(List.of("30", "41.5", "25"), data.get("age"));
        assertEquals(List.of("Paris", "", "Rome"), data.get("city"));
    }

    private static Row row(Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
        return row;
    }
}
